/*
 * Stand-in for the test-automation host's @Keyword annotation, which no registry serves. It only
 * marks the methods the host exposes as keywords.
 */
package com.kms.katalon.core.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface Keyword {
}
