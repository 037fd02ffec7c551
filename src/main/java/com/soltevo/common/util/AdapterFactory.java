package com.soltevo.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

/**
 * Builds adapters: instances of an abstract adapter class whose abstract methods are delegated to
 * the method of the same name and parameter types of the adaptee's type T (the type argument of
 * {@link Adapter}). The adaptee is read with getAdaptee() on every call. An adapter class may
 * define {@code public Object adapt(AdapteeInvoker, Object adaptee, Method, Object[] args)} to wrap
 * each delegated call. A method without counterpart in T fails when it is called.
 */
public final class AdapterFactory {

    /**
     * An adapter holds the object its abstract methods are delegated to.
     */
    public interface Adapter<T> {

        void setAdaptee(T adaptee);

        T getAdaptee();
    }

    /**
     * Invokes a method of the adaptee; it throws what the method throws, unwrapped.
     */
    public interface AdapteeInvoker {

        Object invoke(Object adaptee, Method adapteeMethod, Object[] args) throws Throwable;
    }

    private static final AdapteeInvoker INVOKER = (adaptee, adapteeMethod, args) -> {
        try {
            return adapteeMethod.invoke(adaptee, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    };

    private static final Map<Class<?>, Delegation> DELEGATIONS = new ConcurrentHashMap<>();

    private AdapterFactory() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <A extends Adapter<?>> A buildAdapter(Class<A> adapterClass, Object adaptee) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(adapterClass);
        enhancer.setClassLoader(adapterClass.getClassLoader());
        enhancer.setCallback(DELEGATIONS.computeIfAbsent(adapterClass, Delegation::new));
        A adapter = (A) enhancer.create();
        ((Adapter) adapter).setAdaptee(adaptee);
        return adapter;
    }

    /**
     * Routes the abstract methods of one adapter class to its adaptee type.
     */
    private static final class Delegation implements MethodInterceptor {

        private final Class<?> adapteeType;

        private final Method adapt;

        private final Map<Method, Method> targets = new ConcurrentHashMap<>();

        Delegation(Class<?> adapterClass) {
            adapteeType = ResolvableType.forClass(adapterClass).as(Adapter.class).getGeneric(0).toClass();
            adapt = ReflectionUtils.findMethod(adapterClass, "adapt", AdapteeInvoker.class, Object.class, Method.class,
                    Object[].class);
            if (adapt != null) {
                ReflectionUtils.makeAccessible(adapt);
            }
        }

        @Override
        public Object intercept(Object adapter, Method method, Object[] args, MethodProxy proxy) throws Throwable {
            if (!Modifier.isAbstract(method.getModifiers())) {
                return proxy.invokeSuper(adapter, args);
            }
            Method target = targets.computeIfAbsent(method, this::findTarget);
            Object adaptee = ((Adapter<?>) adapter).getAdaptee();
            if (adapt == null) {
                return INVOKER.invoke(adaptee, target, args);
            }
            try {
                return adapt.invoke(adapter, INVOKER, adaptee, target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        private Method findTarget(Method method) {
            Method target = ReflectionUtils.findMethod(adapteeType, method.getName(), method.getParameterTypes());
            if (target == null) {
                throw new UnsupportedOperationException(adapteeType.getName() + " has no method " + method);
            }
            ReflectionUtils.makeAccessible(target);
            return target;
        }
    }
}
