package com.soltevo.common.spring.lazilyautowire;

import java.util.Collections;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;

/**
 * Makes a context honour {@link LazilyAutowired}; declare it as one bean, e.g.
 * {@code <bean class="com.soltevo.common.spring.lazilyautowire.LazilyAutowiredConfigurer"/>}.
 * It registers an {@link AutowiredAnnotationBeanPostProcessor} for that annotation alone (the
 * standard one, from annotation-config, keeps handling {@code @Autowired}), and installs on the
 * bean factory a ContextAnnotationAutowireCandidateResolver that makes those injection points lazy.
 * Such a field gets a proxy (a class proxy for a class type) that looks the bean up on first use.
 */
public class LazilyAutowiredConfigurer implements BeanDefinitionRegistryPostProcessor, PriorityOrdered {

    /**
     * The name of the registered post-processor.
     */
    public static final String PROCESSOR_BEAN_NAME = LazilyAutowiredConfigurer.class.getName() + ".processor";

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        if (registry.containsBeanDefinition(PROCESSOR_BEAN_NAME)) {
            return;
        }
        RootBeanDefinition definition = new RootBeanDefinition(AutowiredAnnotationBeanPostProcessor.class);
        definition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_NO);
        definition.getPropertyValues().add("autowiredAnnotationTypes", Collections.singleton(LazilyAutowired.class));
        registry.registerBeanDefinition(PROCESSOR_BEAN_NAME, definition);
    }

    /**
     * Installs the resolver; it replaces the factory's current one, which is Spring's own in
     * annotation-driven and XML contexts.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        if (!(beanFactory instanceof DefaultListableBeanFactory)) {
            throw new IllegalStateException("@LazilyAutowired needs a DefaultListableBeanFactory, not "
                    + beanFactory.getClass().getName());
        }
        DefaultListableBeanFactory factory = (DefaultListableBeanFactory) beanFactory;
        if (!(factory.getAutowireCandidateResolver() instanceof LazilyAutowiredCandidateResolver)) {
            // The factory hands itself to the resolver, which needs it to build the proxies.
            factory.setAutowireCandidateResolver(new LazilyAutowiredCandidateResolver());
        }
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
