/*
 * Callback that the cover-flow adapters call with the position of a pressed cell.
 */
package br.com.elnoza.integrador.indexes.adapter;

public interface ItemClickListener {
    void onClick(int position);
}
