/*
 * One saved row. ORMLite maps each annotated field to a column of the PetCode table, and the
 * database fills id on insert. The SearchResult constructor copies the six text fields of a search
 * row, and ORMLite uses the no-argument constructor to build objects when it reads rows back.
 */
package pl.renvitor.postalcode.db.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.renvitor.postalcode.SearchResult;

/**
 * A saved ("pet") postal code with the address it was found for.
 */
@DatabaseTable
public class PetCode {

    /**
     * Stays 0 until the row is stored; the tests check that it is above 0 after createPetCode.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String kodPNA;
    @DatabaseField
    private String miejscowosc;
    @DatabaseField
    private String adres;
    @DatabaseField
    private String wojewodztwo;
    @DatabaseField
    private String powiat;
    @DatabaseField
    private String gmina;

    public PetCode() {
    }

    /**
     * id is left unset here, so a PetCode built from a search row counts as new until it is
     * stored.
     */
    public PetCode(SearchResult sr) {
        kodPNA = sr.getKodPNA();
        miejscowosc = sr.getMiejscowosc();
        adres = sr.getAdres();
        wojewodztwo = sr.getWojewodztwo();
        powiat = sr.getPowiat();
        gmina = sr.getGmina();
    }

    public int getId() {
        return id;
    }

    public String getKodPNA() {
        return kodPNA;
    }

    public String getMiejscowosc() {
        return miejscowosc;
    }

    public String getAdres() {
        return adres;
    }

    public String getWojewodztwo() {
        return wojewodztwo;
    }

    public String getPowiat() {
        return powiat;
    }

    public String getGmina() {
        return gmina;
    }
}
