/*
 * Wraps ORMLite DAO access to PetCode rows behind one process-wide instance. init must run with a
 * Context before getInstance is used, or getInstance returns null. Every query method catches
 * SQLException, prints its stack trace and returns a fallback value instead of throwing.
 */
package pl.renvitor.postalcode.db;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.renvitor.postalcode.db.domain.PetCode;

public class DBManager {

    /**
     * Stays null until the first init call.
     */
    private static DBManager instance = null;
    private DBHelper helper;


    /**
     * Later calls keep the first instance and ignore their Context.
     */
    public static void init(Context ctx) {
        if (null == instance) {
            instance = new DBManager(ctx);
        }
    }

    public static DBManager getInstance() {
        return instance;
    }

    private DBManager(Context ctx) {
        helper = new DBHelper(ctx);
    }

    private DBHelper getHelper() {
        return helper;
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public PetCode getPetCodeWithId(int objId) {
        PetCode petCode = null;
        try {
            petCode = getHelper().getPetCodeDao().queryForId(objId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return petCode;
    }

    /**
     * Counts rows whose kodPNA column equals kod; a failed query also yields false, the same as no
     * match.
     */
    public Boolean checkIfAlreadyExists(String kod) {
        try {
            QueryBuilder<PetCode, Integer> q = getHelper().getPetCodeDao().queryBuilder();
            q.where().eq("kodPNA", kod);
            if(q.countOf() > 0){
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On failure the empty list made here is returned, so callers never get null.
     */
    public List<PetCode> getPetCodeForAll() {
        List<PetCode> petCodeList = new ArrayList<PetCode>();
        try {
            petCodeList = getHelper().getPetCodeDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return petCodeList;
    }

    /**
     * Returns the same object it was given whether or not the insert succeeded.
     */
    public PetCode createPetCode(PetCode petCode) {
        try {
            getHelper().getPetCodeDao().create(petCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return petCode;
    }

    // Returns the number of deleted rows, or -1 if the delete failed
    public int deletePetCode(PetCode petCode) {
        int delete = -1;
        try {
            delete = getHelper().getPetCodeDao().delete(petCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return delete;
    }

    // Returns the number of updated rows, or -1 if the update failed
    public int updatePetCode(PetCode item){
        int update = -1;
        try {
            update = getHelper().getPetCodeDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return update;
    }

}
