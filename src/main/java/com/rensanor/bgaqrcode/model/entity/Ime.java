package com.rensanor.bgaqrcode.model.entity;

/**
 * One device in stock, as the IME-list API returns it: its two IMEI codes.
 */
public class Ime {
    private String ime;
    private String ime2;

    public String getIme() {
        return ime;
    }

    public String getIme2() {
        return ime2;
    }
}
