/*
 * Single-method contract that returns an injected object as a plain Object.
 */
package br.com.elnoza.tracking.controller;

public interface IDependencyInjector {
    Object inject();
}
