/*
 * Holds one postal-code search hit as eight text fields, with a comma-separated text form.
 * toString joins the fields in declaration order, and the String constructor splits such a line
 * back into them in the same order. A value containing a comma, or a null field written out as
 * "null", does not come back unchanged through that round trip.
 */
package pl.renvitor.postalcode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

public class SearchResult implements Serializable {
    /**
     * A fixed value, so serialized instances still match this class after edits that keep the
     * fields compatible.
     */
    private static final long serialVersionUID = -6392947602751219200L;

    public SearchResult() {
        super();
    }

    public SearchResult(String lp, String kodPNA, String nazwa, String miejscowosc, String adres, String wojewodztwo,
                        String powiat, String gmina) {
        super();
        this.lp = lp;
        this.kodPNA = kodPNA;
        this.nazwa = nazwa;
        this.miejscowosc = miejscowosc;
        this.adres = adres;
        this.wojewodztwo = wojewodztwo;
        this.powiat = powiat;
        this.gmina = gmina;
    }

    public String getLp() {
        return lp;
    }

    public void setLp(String lp) {
        this.lp = lp;
    }

    public String getKodPNA() {
        return kodPNA;
    }

    public void setKodPNA(String kodPNA) {
        this.kodPNA = kodPNA;
    }

    public String getNazwa() {
        return nazwa;
    }

    public void setNazwa(String nazwa) {
        this.nazwa = nazwa;
    }

    public String getMiejscowosc() {
        return miejscowosc;
    }

    public void setMiejscowosc(String miejscowosc) {
        this.miejscowosc = miejscowosc;
    }

    public String getAdres() {
        return adres;
    }

    public void setAdres(String adres) {
        this.adres = adres;
    }

    public String getWojewodztwo() {
        return wojewodztwo;
    }

    public void setWojewodztwo(String wojewodztwo) {
        this.wojewodztwo = wojewodztwo;
    }

    public String getPowiat() {
        return powiat;
    }

    public void setPowiat(String powiat) {
        this.powiat = powiat;
    }

    public String getGmina() {
        return gmina;
    }

    public void setGmina(String gmina) {
        this.gmina = gmina;
    }

    private String lp;
    private String kodPNA;
    private String nazwa;
    private String miejscowosc;
    private String adres;
    private String wojewodztwo;
    private String powiat;
    private String gmina;

    @Override
    public String toString() {
        // Null fields print as the text "null", and commas inside values are not escaped, so they
        // look the same as separators.
        return lp + "," +
                kodPNA + "," +
                nazwa + "," +
                miejscowosc + "," +
                adres + "," +
                wojewodztwo + "," +
                powiat + "," +
                gmina;
    }

    /**
     * Assigns the comma-split parts to the fields by position and stops when parts run out,
     * leaving later fields null. For example, "1,A,B" sets lp "1", kodPNA "A" and nazwa "B", and
     * leaves the other five null. String.split drops trailing empty strings, so "1,A,,,,,," also
     * yields only two parts. Parts beyond the eighth are ignored.
     */
    public SearchResult(String line) {

        String[] parts = line.split(",");

        Iterator<String> fields = Arrays.asList(parts).iterator();
        if (fields.hasNext()) {
            setLp(fields.next());
        }

        if (fields.hasNext()) {
            setKodPNA(fields.next());
        }

        if (fields.hasNext()) {
            setNazwa(fields.next());
        }
        if (fields.hasNext()) {
            setMiejscowosc(fields.next());
        }
        if (fields.hasNext()) {
            setAdres(fields.next());
        }
        if (fields.hasNext()) {
            setWojewodztwo(fields.next());
        }
        if (fields.hasNext()) {
            setPowiat(fields.next());
        }
        if (fields.hasNext()) {
            setGmina(fields.next());
        }
    }

}
