/*
 * Declares the two account kinds CC and CP as enum constants.
 */
package br.com.elnoza.kit;

public enum AccountKind {
    CC, CP
}
