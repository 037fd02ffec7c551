package com.soltevo.common.spring.lazilyautowire;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be injected with a lazy resolution proxy, like {@code @Autowired @Lazy}: the
 * bean is looked up (and created) on the first call through the proxy, so it is needed only when
 * used. Honoured in a context that declares a {@link LazilyAutowiredConfigurer} bean.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LazilyAutowired {
}
