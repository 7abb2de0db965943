/*
 * Runs one of three score-server requests on a background thread while a non-cancelable horizontal
 * progress dialog is shown: task 0 downloads a page of scores, task 1 asks for the page count, and
 * task 2 uploads a score. The constructor stops the game and onPreExecute shows the dialog.
 * doInBackground returns a JSONArray, and onPostExecute dismisses the dialog, hands the array to
 * the matching GameView callback and restarts the game loop. Failures are not thrown but turned
 * into an array whose last element is a "msg" object.
 */
package net.garlelia.android.jellysquad;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreSyncTask extends AsyncTask<Integer, Float, JSONArray> {
    private ProgressDialog dialog;
    private int task;
    // 0 = fetch scores
    // 1 = fetch max page number
    // 2 = send score
    private GameView view;

    public ScoreSyncTask(GameView view, int task) {
        this.view = view;
        this.task = task;
        // The game is stopped as soon as the task is built, before execute; only onPostExecute
        // restarts the loop.
        view.stopGame();
        this.dialog = new ProgressDialog(this.view.getContext());
        if (task == 0) {
            this.dialog.setMessage(this.view.getResourceString(R.string.getting_scores) + "...");
        } else if (task == 1) {
            this.dialog.setMessage(this.view.getResourceString(R.string.getting_num_pages) + "...");
        } else if (task == 2) {
            this.dialog.setMessage(this.view.getResourceString(R.string.send_score) + "...");
        }
        this.dialog.setTitle(R.string.progress);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false); //can't be canceled by user
    }

    @Override
    protected JSONArray doInBackground(Integer... argv) {
        JSONArray arr = new JSONArray();
        try {
            // 1: Connect with the web service
            JSONObject obj;
            if (task == 0) {
                arr = fetchScores(argv);
            } else if (task == 1) {
                obj = fetchPageDetail(argv);
                // For tasks 1 and 2 the single response object is wrapped as element 0, which
                // onPostExecute reads for task 1.
                arr.put(obj);
            } else if (task == 2) {
                obj = sendScore(argv);
                arr.put(obj);
            }
        } catch (IOException e) {
            arr.put(JsonUtils.toJsonPair("msg", view.getResourceString(R.string.error_cnx)));
            // Each failure path jumps the progress bar to 100% before returning.
            publishProgress(1f);
        } catch (JSONException e) {
            Log.e("TareaAsyncSQL", "doInBackground::Error parsing data " + e.toString());
            arr = new JSONArray();
            arr.put(JsonUtils.toJsonPair("msg", view.getResourceString(R.string.error_parsing)));
            publishProgress(1f);
        } catch (IllegalArgumentException iae) {
            arr = new JSONArray();
            arr.put(JsonUtils.toJsonPair("msg", view.getResourceString(R.string.error_illegal_nickname)));
            publishProgress(1f);
        } catch (Exception e) {
            arr = new JSONArray();
            arr.put(JsonUtils.toJsonPair("msg", "Exception::" + e.toString()));
            publishProgress(1f);
        }
        return arr;
    }


    /**
     * @param argv: gamecode, gamemode, difficulty
     */
    protected JSONObject fetchPageDetail(Integer... argv) throws IOException, JSONException {
        JSONObject reqObj = new JSONObject();
        reqObj.put("gamecode", "" + argv[0]);
        reqObj.put("gamemode", "" + argv[1]);
        reqObj.put("difficulty", "" + argv[2]);
        // Progress is set to full before the request is sent, so the bar shows 100% while the app
        // waits for the server.
        publishProgress(1.0f);
        // the result is parsed from the response
        String result = RequestHandler.httpPost("https://jellysquad.example/detpaginacion.php", reqObj);
        // The body is parsed as a single JSON object. Invalid JSON raises JSONException, which
        // doInBackground maps to the parsing error message.
        JSONObject obj = new JSONObject(result);
        Log.d("TareaAsyncSQL::getDetPaginacion", "json_object::" + obj);
        return obj;
    }

    /**
     * argv here is page, game code, mode and difficulty, an order that differs from
     * fetchPageDetail. All of them are integers, so they are appended to the URL without encoding.
     */
    protected JSONArray fetchScores(Integer... argv) throws IOException, JSONException {
        // argv NUM_PAG, GAMECODE, GAMEMODE, DIFFICULTY
        String url = "https://jellysquad.example/selectPag.php" + "?pagina=" + argv[0] + "&gamecode=" + argv[1] + "&gamemode=" + argv[2] + "&difficulty=" + argv[3];
        // 1: Connect with the web service
        String result;
        Log.d("TareaAsyncSQL::getScoresMysql", "url: " + url);
        publishProgress(0.5f);
        result = RequestHandler.httpGet(url);

        // 2: Parse the response as JSON
        JSONArray jArray = new JSONArray(result);
        publishProgress(1.0f);
        return jArray;
    }


    @Override
    protected void onPostExecute(JSONArray array) {
        this.dialog.dismiss();
        if (task == 0) {
            view.setHighscores(array);
        } else if (task == 1) {
            int maxPag;
            // If "total_pags" is missing, as in an error array, the page count becomes -1.
            String sMaxPag = JsonUtils.getStringAt(array, 0, "total_pags");
            if (sMaxPag != null) {
                maxPag = Integer.parseInt(sMaxPag);
            } else {
                maxPag = -1;
            }
            view.setTotalPaginasScores(maxPag);
        } else if (task == 2) {
            view.handleScoreResponse(array);
        }
        view.restartGameLoop();
    }


    @Override
    protected void onPreExecute() {
        dialog.setProgress(0);
        dialog.setMax(100);
        this.dialog.show();
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // Converts a 0..1 fraction into a percentage of the dialog's maximum of 100, so 0.5f
        // becomes 50.
        float percent = Math.round(values[0] * 100);
        dialog.setProgress((int) percent);
    }

    protected JSONObject sendScore(Integer... argv) throws IOException, JSONException {
        int level = argv[0];
        int game_code = argv[1];
        int game_mode = argv[2];
        int difficulty = argv[3];
        int score = argv[4];
        int mystars = argv[5];
        String nickname = view.getNickname();
        // Without a nickname no request is made, and the returned object carries the
        // missing-nickname message instead.
        if (nickname == null) {
            // ask for user name
            return JsonUtils.toJsonPair("msg", view.getResourceString(R.string.error_missing_nickname));
        } else {
            String URL = "https://jellysquad.example/insertScore.php";
            // The nickname is the only text value, so it alone is URL-encoded.
            URL += "?level=" + level + "&gamecode=" + game_code + "&gamemode=" + game_mode + "&difficulty=" + difficulty + "&user=" + URLEncoder.encode(nickname, "UTF-8") + "&score=" + score;
            // For level 2, score 100, difficulty 0 and mode 1 the check is (2*2+100)*(3*2+1*2+2*2)
            // = 104*12 = 1248, and it is sent as the check parameter.
            int check = (level * 2 + score) * ((level + 1) * 2 + (difficulty + 1) * 2 + (game_mode + 1) * 2);
            URL += "&stars=" + mystars + "&check=" + check;

            String result = "";
            publishProgress(0.5f);
            result = RequestHandler.httpGet(URL);
            // 2: Parse the response as JSON
            JSONObject json_data = new JSONObject(result);
            publishProgress(1.0f);
            return json_data;
        }
    }
}
