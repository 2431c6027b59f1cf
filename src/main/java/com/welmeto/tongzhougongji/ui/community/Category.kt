/*
 * Pairs a nullable value with a non-null label string.
 */
package com.welmeto.tongzhougongji.ui.community

/**
 * Equality and hashCode compare both fields, so null values still match.
 */
internal data class Category(val value: String?, val label: String)
