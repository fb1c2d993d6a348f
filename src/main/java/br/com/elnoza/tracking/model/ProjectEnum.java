/*
 * Names three project segments; StatusService picks its status path from one.
 */
package br.com.elnoza.tracking.model;

public enum ProjectEnum {
    CLASSIC,
    EXCLUSIVE,
    PRIME
}
