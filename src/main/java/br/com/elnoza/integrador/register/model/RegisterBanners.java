/*
 * Holds banner data from the response; with no annotations, Gson maps each field by its own name,
 * so JSON keys must match exactly.
 */
package br.com.elnoza.integrador.register.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RegisterBanners implements Serializable{
    public String timer;
    public String type;
    public String src;
    public String link;
    public String title;
    public ArrayList<String> content;
}
