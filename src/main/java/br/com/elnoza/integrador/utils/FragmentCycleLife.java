/*
 * Declares the two calls each FragmentBase answers: its Screen code and onBack.
 */
package br.com.elnoza.integrador.utils;

public interface FragmentCycleLife {
    FragmentBase.Screen getCode();
    boolean onBack();
}
