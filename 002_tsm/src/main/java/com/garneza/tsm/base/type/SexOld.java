/*
 * Stores a sex code from 0 to 2 alongside a parallel array of names. Out-of-range codes and
 * unmatched names both fall back to UNKNOWN (0). Equality and hashing use the code alone.
 */
package com.garneza.tsm.base.type;

import java.io.Serializable;

public class SexOld implements Serializable, Comparable<Object> {
    private static final long serialVersionUID = 1L;

    public static final int UNKNOWN = 0;
    public static final int MALE = 1;
    public static final int FEMALE = 2;
    
    private int sex = 0;
    
    private static final String[] sexNames = {"Unknown", "Male", "Female"};
    
    public SexOld(int sex) {
        setSex(sex);
    }

    public SexOld(String sexName) {
        this.sex = getSexByName(sexName);
    }

    public static String[] getSexNames() {
        return sexNames;
    }

    public static int getSexByName(String sexName) {
        // Matching starts at index 1 and is case-sensitive, so "male" or null returns 0.
        for(int i=1; i<sexNames.length; i++) {
            if (sexNames[i].equals(sexName)) {
                return i;
            }
        }
        return 0;
    }
    
    public int compareTo(Object other) {
        return 0;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        // Clamping keeps the value within the sexNames indices, for example setSex(3) stores 0.
        if (sex > 2 || sex < 0) {
            sex = 0;
        }
        this.sex = sex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SexOld) {
            SexOld s = (SexOld)obj;
            if (this.sex == s.sex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.sex;
    }

}
