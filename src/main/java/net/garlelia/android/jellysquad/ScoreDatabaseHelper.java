package net.garlelia.android.jellysquad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScoreDatabaseHelper extends SQLiteOpenHelper {
    static ScoreDatabaseHelper instance;
    static String[] columns = new String[]{"nivel","dificultad","modo","score",
            "num_stars","num_stars_total","num_stars_in_level",
            "win_level","date"};
    //WARNING: don't touch fields in primary key, these fields are used to query levels from database
    String createSql = "CREATE TABLE Scores (" +
            "nivel INTEGER NOT NULL " +
            ", dificultad INTEGER NOT NULL " +
            ", modo INTEGER NOT NULL" +
            ", score INTEGER" +
            ", num_stars INTEGER" +
            ", num_stars_total INTEGER" +
            ", num_stars_in_level INTEGER" +
            ", win_level BOOLEAN" +
            ", date TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
            ", PRIMARY KEY (nivel, dificultad, modo))";

    public ScoreDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    public static int getScore(int currentLevel, int difficulty, int game_mode) {
        int score = -1;
        String[] args = new String[]{currentLevel+"",difficulty+"",game_mode+""};
        SQLiteDatabase bd = instance.getReadableDatabase();
        Cursor c = bd.query(
                "Scores", //nombre de tabla
                columns, //columnas - si es nulo salen todos
                "nivel=? AND dificultad=? AND modo=?", //where
                args, //valores where
                null, //groupby
                null, //having
                "score DESC");
        if (c.moveToFirst()) {
            score = c.getInt(3);
        }
        c.close();
        bd.close();
        return score;
    }

    public static void init(Context context) {
        // create the shared helper instance
        ScoreDatabaseHelper.getInstance(context);
    }

    public static void saveScore(int currentLevel, int difficulty, int game_mode, int score, int num_stars, int num_stars_total, int num_stars_in_level, boolean win_level) {
        // Borra el registro si existe
        String[] args = new String[]{currentLevel+"",difficulty+"",game_mode+""};
        SQLiteDatabase bd = instance.getWritableDatabase();
        bd.delete(
                "Scores", //nombre de tabla
                "nivel=? AND dificultad=? AND modo=?", //where for delete
                args); //valores where for delete
        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("nivel", currentLevel);
        nuevoRegistro.put("dificultad", difficulty);
        nuevoRegistro.put("modo", game_mode);
        nuevoRegistro.put("score", score);
        nuevoRegistro.put("num_stars", num_stars);
        nuevoRegistro.put("num_stars_total", num_stars_total);
        nuevoRegistro.put("num_stars_in_level", num_stars_in_level);
        nuevoRegistro.put("win_level", win_level);
        long codInsert = bd.insert("Scores", null, nuevoRegistro);
        Log.d("ScoreSQLiteHelper::setScore", "codInsert=" + codInsert + " score=" + score);
        // si el insert falla , codInsert = -1
        bd.close();
    }


    /**
     * Get the saved score of the highest level for the given difficulty and mode.<br>
     *
     * @param game_mode  Game mode
     * @param difficulty  Difficulty
     * @return null if there is no record, otherwise a String in the next format:
     * """level_score_num_stars_num_stars_total_num_stars_in_level_winlevel_date"""
     */
    public static String getBestScore(int game_mode, int difficulty) {
        String bestScore = null;
        String[] args = new String[]{difficulty + "", game_mode + ""};
        SQLiteDatabase bd = instance.getReadableDatabase();
        Cursor c = bd.query(
                "Scores", //nombre de tabla
                columns, // columnas - si es nulo salen todas
                "dificultad=? AND modo=?", //where
                args, //valores where
                null, //groupby
                null, //having
                "nivel DESC" //orderby
        );
        if (c.moveToFirst()) {
            bestScore = c.getInt(0) + "_" + c.getInt(3) + "_" + c.getInt(4) + "_" + c.getInt(5) + "_" +
                    c.getInt(6) + "_" + (c.getInt(7) > 0) + "_" + c.getString(8);
            Log.d("ScoreSQLiteHelper", "getDBScores::count=" + 0 + " bestScore=" + bestScore);
        }
        c.close();
        bd.close();
        return bestScore;
    }


    /**
     * Get saved scores sorted by level ascending.<br>
     *
     * @param game_mode       Game mode
     * @param difficulty       Difficulty
     * @param min_level       Smallest required level in results
     * @param num_max_regs    Max number of records (results)
     * @return List of String, each representing one score entry, with format:
     * """level_score_num_stars_num_stars_total_num_stars_in_level_winlevel_date"""
     */
    public static List<String> getScores(int game_mode, int difficulty, int min_level, int num_max_regs) {
        return queryScores(game_mode, difficulty, min_level, num_max_regs, false);
    }

    /**
     * Get saved scores<br>
     * QUERY: SELECT * FROM scores WHERE dificultad=_ AND modo=_ AND nivel >= _ ORDER BY nivel ASC, score DESC<br>
     * - if(descending) ORDER BY nivel DESC, score DESC<br>
     *
     * @param game_mode       Game mode
     * @param difficulty       Difficulty
     * @param min_level       Smallest required level in results
     * @param num_max_regs    Max number of records (results)
     * @param descending      If true, results sorted by level descendingly
     * @return List of String, each representing one score entry, with format:
     * """level_score_num_stars_num_stars_total_num_stars_in_level_winlevel_date"""
     */
    public static List<String> queryScores(int game_mode, int difficulty, int min_level, int num_max_regs, boolean descending) {
        String[] args = new String[]{difficulty + "", game_mode + "",""+min_level};
        SQLiteDatabase bd = instance.getReadableDatabase();
        Cursor c;
        if(!descending) {
            c = bd.query(
                    "Scores", //nombre de tabla
                    columns, // columnas - si es nulo salen todas
                    "dificultad=? AND modo=? AND nivel >= ?", //where
                    args, //valores where
                    null, //groupby
                    null, //having
                    "nivel ASC, score DESC" //orderby
            );
        } else {
            c = bd.query(
                    "Scores", //nombre de tabla
                    columns, // columnas - si es nulo salen todas
                    "dificultad=? AND modo=? AND nivel >= ?", //where
                    args, //valores where
                    null, //groupby
                    null, //having
                    "nivel DESC, score DESC" //orderby
            );
        }

        List<String> records = new ArrayList<String>();
        if (c.moveToFirst()) {
            int i = 0;
            do {
                String text = c.getInt(0) + "_" + c.getInt(3) + "_" + c.getInt(4) + "_" + c.getInt(5) + "_" +
                        c.getInt(6) + "_" + (c.getInt(7) > 0) + "_" + c.getString(8);
                Log.d("ScoreSQLiteHelper", "getDBScores::count=" + i + " numMaxRegs=" + num_max_regs + " text=" + text);
                i++;
                records.add(text);
            } while (c.moveToNext() && (i < num_max_regs));
        }
        c.close();
        bd.close();
        return records;
    }


    private static synchronized ScoreDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScoreDatabaseHelper(context, "DBScores", null, 1);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql); //creo la tabla
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


}
