/*
 * Holds one user's id, first name, surname and phone. The name getters return the text with its
 * first letter upper-cased in the default locale, so "mario" becomes "Mario", while the id and
 * phone come back unchanged.
 */
package it.jalririo.controlloingressi;

import java.util.Locale;

public class Utente {
    private int userID;
    private String nome, cognome, telefono;

    public Utente(int userID, String nome, String cognome, String telefono) {
        this.userID = userID;
        this.nome = nome;
        this.cognome = cognome;
        this.telefono = telefono;
    }
    
    public int getUserID() {
        return this.userID;
    }

    public String getNome() {
        // An empty name is returned unchanged, because substring on it would throw. A null name
        // would fail at isEmpty.
        if (!this.nome.isEmpty()) {
            return this.nome.substring(0, 1).toUpperCase(Locale.getDefault()) + this.nome.substring(1);
        } else {
            return this.nome;
        }
    }

    public String getCognome() {
        if (!this.cognome.isEmpty()) {
            return this.cognome.substring(0, 1).toUpperCase(Locale.getDefault()) + this.cognome.substring(1);
        } else {
            return this.cognome;
        }
    }

    public String getTelefono() {
        return this.telefono;
    }
}
