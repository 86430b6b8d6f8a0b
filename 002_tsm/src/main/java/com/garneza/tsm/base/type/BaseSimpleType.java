/*
 * Short codes that prefix typed strings such as I:42; BaseTypeFactory maps each code to BaseType
 * by position.
 */
package com.garneza.tsm.base.type;

public enum BaseSimpleType {
  I, L, D, B, S, DT, TS, DU, ST, MP, IP, MC, SV, PR, SX, EX
}
