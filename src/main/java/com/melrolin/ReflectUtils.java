/*
 * Resolves classes by name and uses reflection on them to call declared methods, look up public
 * fields and read their values, and build instances. Every entry point catches any Throwable and
 * returns null, so a caller cannot tell a missing class or member from a failed call or a genuine
 * null result. The Field returned by findField is the input getFieldValue expects.
 */
package com.melrolin;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * 调用私有方法级别的方法
     * 
     * @param className 调用的类名
     * @param methodName 调用的方法名
     * @param parameterTypes 参数类型
     * @param instance 调用的对象
     * @param args 参数
     * @return the object
     */
    public static Object invokeMethod(String className, String methodName,
            Class<?>[] parameterTypes, Object instance, Object[] args) {

        Method method = null;

        if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(methodName)) {
            Class<?> clazz = loadClass(className);

            if (clazz != null) {
                try {
                    // getDeclaredMethod finds private methods declared on this class itself but
                    // not inherited ones, and parameterTypes must match the declared types
                    // exactly.
                    method = clazz.getDeclaredMethod(methodName, parameterTypes);
                } catch (Throwable tr) {
                        tr.getMessage();
                }

            }
        }

        if (method != null) {
            try {
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                // A void method or a failed call both yield null here; for a static method the
                // instance argument is ignored.
                return method.invoke(instance, args);
            } catch (Throwable tr) {
                    tr.getMessage();
            }
        }
        return null;
    }

    /**
     *查找成员变量
     * 
     * @param className the class name
     * @param fieldName the field name
     * @return the field
     */
    public static Field findField(String className, String fieldName) {
        Field field = null;
        if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(fieldName)) {
            Class<?> clazz = loadClass(className);
            if (clazz == null)
                return null;

            try {
                // Unlike invokeMethod, getField sees only public fields, inherited ones included,
                // so a private field yields null.
                field = clazz.getField(fieldName);
            } catch (Throwable tr) {
                    tr.getMessage();
            }
        }
        return field;
    }

    /**
     *获取成员变量的值
     * 
     * 调用的成员变量的值
     */
    public static Object getFieldValue(Field field, Object instance) {
        if (field != null) {
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                // For a static field the instance argument is ignored.
                return field.get(instance);
            } catch (Throwable tr) {
                    tr.getMessage();
            }
        }
        return null;
    }

    /**
     * 实例化一个类
     * 
     * @param className 类名
     * @param parameterTypes 参数类型
     * @param args 参数
     * @return 实例化的对象
     */
    public static Object newInstance2(String className, Class<?>[] parameterTypes,Object[] args) {
        // A null or empty name fails inside loadClass and ends in null rather than an exception.
        Class<?> myClass = loadClass(className);
        if (myClass != null) {
            try {
                // getConstructor matches public constructors only.
                Constructor<?> cst = myClass.getConstructor(parameterTypes);
                return cst.newInstance(args);
            } catch (Throwable tr) {
                    tr.getMessage();
            }
        }
        return null;
    }

    /**
     * Load class.
     * 
     * @param className the class name
     */
    public static Class<?> loadClass(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = ReflectUtils.class.getClassLoader();
        }

        Class<?> clazz = null;
        try {
            // Passing true runs the class's static initializers on first load.
            clazz = Class.forName(className, true, loader);
        } catch (Throwable t1) {
            try {
                // The retry uses this class's own loader; if the context loader was null, the same
                // loader is tried twice.
                clazz = Class.forName(className, true,ReflectUtils.class.getClassLoader());
            } catch (Throwable t2) {
                clazz = null;
            }
        }
        return clazz;
    }

}
