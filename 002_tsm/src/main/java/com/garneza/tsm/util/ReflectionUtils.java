package com.garneza.tsm.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Reflection helpers.
 */
public abstract class ReflectionUtils {

	private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = new HashMap<Class<?>, Class<?>>();

	static {
		PRIMITIVE_WRAPPERS.put(boolean.class, Boolean.class);
		PRIMITIVE_WRAPPERS.put(byte.class, Byte.class);
		PRIMITIVE_WRAPPERS.put(char.class, Character.class);
		PRIMITIVE_WRAPPERS.put(short.class, Short.class);
		PRIMITIVE_WRAPPERS.put(int.class, Integer.class);
		PRIMITIVE_WRAPPERS.put(long.class, Long.class);
		PRIMITIVE_WRAPPERS.put(float.class, Float.class);
		PRIMITIVE_WRAPPERS.put(double.class, Double.class);
	}

	/**
	 * Finds the public method, declared or inherited, that can take arguments of the given
	 * classes. The classes are usually the runtime classes of the arguments, so a parameter
	 * matches when it is assignable from the argument's class, and a primitive parameter matches
	 * its wrapper class. An exact match wins; among several others the most specific one (whose
	 * parameters are all assignable to another's) is taken.
	 * 
	 * @param clazz the class to search
	 * @param methodName the method name
	 * @param types the argument classes; null or empty for a method without parameters. A null
	 *            element (an argument whose class is unknown) matches any non-primitive parameter.
	 * @return the method
	 * @throws NoSuchMethodException if no public method of that name takes such arguments, or
	 *             several match with none more specific than the others
	 */
	public static Method getMethod(Class<?> clazz, String methodName, Class<?>[] types)
			throws NoSuchMethodException {
		Validate.notNull(clazz, "clazz is null!");
		Validate.notEmpty(methodName, "methodName is empty!");
		if (types == null) {
			types = new Class<?>[0];
		}
		try {
			return clazz.getMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			// fall through to the search by assignability
		}
		List<Method> candidates = new ArrayList<Method>();
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(methodName) && isApplicable(method.getParameterTypes(), types)) {
				candidates.add(method);
			}
		}
		Method found = null;
		for (Method candidate : candidates) {
			boolean mostSpecific = true;
			for (Method other : candidates) {
				if (!isMoreSpecific(candidate.getParameterTypes(), other.getParameterTypes())) {
					mostSpecific = false;
					break;
				}
			}
			if (mostSpecific) {
				found = candidate;
				break;
			}
		}
		if (found == null) {
			throw new NoSuchMethodException(StringFormater.format("{}.{} for argument types {}",
					clazz.getName(), methodName, Arrays.toString(types)));
		}
		return found;
	}

	private static boolean isApplicable(Class<?>[] parameterTypes, Class<?>[] types) {
		if (parameterTypes.length != types.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> parameterType = parameterTypes[i];
			if (types[i] == null) {
				if (parameterType.isPrimitive()) {
					return false;
				}
				continue;
			}
			if (!wrap(parameterType).isAssignableFrom(types[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when every parameter of candidate can be passed to the matching parameter of other,
	 * primitive parameters counting as their wrappers.
	 */
	private static boolean isMoreSpecific(Class<?>[] candidate, Class<?>[] other) {
		for (int i = 0; i < candidate.length; i++) {
			if (!wrap(other[i]).isAssignableFrom(wrap(candidate[i]))) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		return type.isPrimitive() ? PRIMITIVE_WRAPPERS.get(type) : type;
	}
}
