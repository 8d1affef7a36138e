/*
 * Stands in for LitePal 1.x (org.litepal.LitePalDB), which no registry serves: a database name
 * plus the model classes of the default configuration (assets/litepal.xml), as
 * LitePalDB.fromDefault(name) is called by the app before LitePal.use(..).
 */
package org.litepal;

import java.util.List;

public class LitePalDB {

    private final String dbName;
    private final List<String> classNames;

    LitePalDB(String dbName, List<String> classNames) {
        this.dbName = dbName;
        this.classNames = classNames;
    }

    public static LitePalDB fromDefault(String dbName) {
        return new LitePalDB(dbName, LitePal.defaults().getClassNames());
    }

    String getDbName() {
        return dbName;
    }

    List<String> getClassNames() {
        return classNames;
    }
}
