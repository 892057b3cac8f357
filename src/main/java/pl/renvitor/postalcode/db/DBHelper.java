/*
 * Opens the app's SQLite file for ORMLite. The first open of the database runs onCreate, which
 * builds the PetCode table from that class's annotated fields. getPetCodeDao makes the DAO for
 * that table on its first call and returns the same one afterwards.
 */
package pl.renvitor.postalcode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import pl.renvitor.postalcode.db.domain.PetCode;

/**
 * Opens the app's database and creates the table of saved codes.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "postalcode.db";
    private static final int DATABASE_VERSION = 1;

    private Dao<PetCode, Integer> petCodeDao;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // onCreate can't declare SQLException, so a failure is rethrown unchecked and opening
            // the database fails with it.
            TableUtils.createTable(connectionSource, PetCode.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The DAO is keyed by PetCode's integer id column and is cached per helper instance.
     */
    public Dao<PetCode, Integer> getPetCodeDao() throws SQLException {
        if (petCodeDao == null) {
            petCodeDao = getDao(PetCode.class);
        }
        return petCodeDao;
    }
}
