/*
 * Maps the integer style codes 0 to 3 to delegate classes and builds the chosen delegate by
 * reflection, handing the Context to it. The lookup table is filled once in a static block, and
 * create reads it on every call.
 */
package app.drawable;

import android.content.Context;
import android.util.SparseArray;

import app.drawable.delegates.FirstStyleDelegate;
import app.drawable.delegates.FourthStyleDelegate;
import app.drawable.delegates.SecondStyleDelegate;
import app.drawable.delegates.ThirdStyleDelegate;

import java.lang.reflect.Constructor;

/**
 * 代理工厂类
 */
public final class DelegateFactory {
    /**
     * The key is the style code passed to create; each value is a concrete delegate class.
     */
    private static final SparseArray<Class<? extends AnimatedDrawableDelegate>> delegateTypes = new SparseArray<>();

    static {
        delegateTypes.put(0, FirstStyleDelegate.class);
        delegateTypes.put(1, SecondStyleDelegate.class);
        delegateTypes.put(2, ThirdStyleDelegate.class);
        delegateTypes.put(3, FourthStyleDelegate.class);
    }

    /**
     * 根据类型创建相应的代理对象
     *
     * @param context 上下文对象
     * @param type 类型
     * @return 动画代理对象
     * @throws Exception 对象创建出现问题
     */
    public static AnimatedDrawableDelegate create(Context context, int type) throws Exception {
        // A code with no entry makes get return null, so this line throws a NullPointerException
        // instead of reaching the InstantiationException below.
        Constructor<?>[] constructors = delegateTypes.get(type).getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            Class<?>[] classes = constructor.getParameterTypes();
            // Only a constructor whose sole parameter is exactly Context qualifies.
            if (classes != null && classes.length == 1 && classes[0].equals(Context.class)) {
                // This lets a private or package-private constructor be called too.
                constructor.setAccessible(true);
                return (AnimatedDrawableDelegate) constructor.newInstance(context);
            }
        }
        // This is reached when no declared constructor takes just a Context.
        throw new InstantiationException();
    }
}
