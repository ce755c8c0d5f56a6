package stub;

// Stand-in backend, theory part: the question bank of subjects 1 and 4 and its version.
// Questions come from stubs/data/questions.json (every field a string, answer "1".."4", judgement
// questions with item3/item4 ""); their pictures lie under stubs/data/storage/question/.

import org.json.JSONArray;
import org.json.JSONObject;

public class TheoryApi {

    /** The bank the app downloads; a change of it should come with a new version. */
    public JSONArray questions = new JSONArray();
    /** Version of the bank; the app skips the download while its stored mock_version equals it. */
    public String version = "";

    void register(Backend b) throws Exception {
        questions = b.readArray("questions.json");
        version = "1." + Integer.toHexString(questions.toString().hashCode());

        b.route("GET", "api/AppVersion/Jztk", r -> Backend.ok(new JSONObject().put("version", version)));
        b.route("GET", "api/Jztk", r -> Backend.ok(questions));
    }
}
