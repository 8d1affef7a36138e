/*
 * Stands in for LitePal 1.x (org.litepal.LitePal), which no registry serves. Written from the
 * app's calls: initialize(context), use(LitePalDB) switching the current database, and
 * getDatabase() for the crud classes. Each LitePalDB name is its own SQLite file (name + ".db")
 * in the app's database folder; the tables of the classes listed in assets/litepal.xml are
 * created when a database is first opened, the others when a model class is first used.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.Schema;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LitePal {

    private static Context context;
    private static LitePalDB current;
    private static LitePalDB defaults;
    private static final Map<String, SQLiteDatabase> OPEN = new HashMap<>();

    public static void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static synchronized void use(LitePalDB litePalDB) {
        current = litePalDB;
    }

    /** The current database, opened (and its listed tables created) on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        LitePalDB db = current != null ? current : defaults();
        String file = db.getDbName().endsWith(".db") ? db.getDbName() : db.getDbName() + ".db";
        SQLiteDatabase sql = OPEN.get(file);
        if (sql == null || !sql.isOpen()) {
            sql = context.openOrCreateDatabase(file, Context.MODE_PRIVATE, null);
            OPEN.put(file, sql);
            for (String name : db.getClassNames()) {
                try {
                    Schema.table(sql, Class.forName(name));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("litepal.xml maps a missing class " + name, e);
                }
            }
        }
        return sql;
    }

    /** Name and mapped classes from assets/litepal.xml; name "litepal" and no classes without it. */
    static synchronized LitePalDB defaults() {
        if (defaults == null) {
            String name = "litepal";
            List<String> classes = new ArrayList<>();
            try (InputStream in = context.getAssets().open("litepal.xml")) {
                XmlPullParser parser = android.util.Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) continue;
                    if ("dbname".equals(parser.getName())) {
                        name = parser.getAttributeValue(null, "value");
                    } else if ("mapping".equals(parser.getName())) {
                        classes.add(parser.getAttributeValue(null, "class"));
                    }
                }
            } catch (java.io.IOException | org.xmlpull.v1.XmlPullParserException e) {
                // no litepal.xml: tables are made as the model classes are used
            }
            defaults = new LitePalDB(name, classes);
        }
        return defaults;
    }
}
