package br.com.elnoza.integrador.indexes.obj.cotacoes;

/**
 * MAXIMUMPRICE das 52 semanas (WEEKSINDEX52): mesmo formato de MAXIMUMPRICE.
 */
public class MAXIMUMPRICE_ extends MAXIMUMPRICE {
}
