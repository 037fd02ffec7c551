package com.soltevo.common.spring.lazilyautowire;

import java.lang.annotation.Annotation;

import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;

/**
 * Spring's resolver for annotation-driven contexts, which also answers {@link LazilyAutowired}
 * injection points with a lazy resolution proxy.
 */
class LazilyAutowiredCandidateResolver extends ContextAnnotationAutowireCandidateResolver {

    @Override
    protected boolean isLazy(DependencyDescriptor descriptor) {
        if (super.isLazy(descriptor)) {
            return true;
        }
        if (descriptor.getField() == null) {
            return false;
        }
        for (Annotation annotation : descriptor.getAnnotations()) {
            if (annotation instanceof LazilyAutowired) {
                return true;
            }
        }
        return false;
    }
}
