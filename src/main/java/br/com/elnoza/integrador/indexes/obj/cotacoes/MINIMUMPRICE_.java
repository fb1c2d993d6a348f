package br.com.elnoza.integrador.indexes.obj.cotacoes;

/**
 * MINIMUMPRICE das 52 semanas (WEEKSINDEX52): mesmo formato de MINIMUMPRICE.
 */
public class MINIMUMPRICE_ extends MINIMUMPRICE {
}
