package stub;

// Stand-in backend, guides part: teaching videos and the operating-skill link.
// Videos come from stubs/data/videos.json (type "1" = subject 3, others = subject 2); their thumbnails
// and placeholder video files lie under stubs/data/storage/video/ and are served under /storage/.

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GuideApi {

    public final List<JSONObject> videos = new ArrayList<>();
    /** The page that 操作技巧 opens (a file under /storage/). */
    public String skillUrl = "http://app.learncar.example:8080/storage/guide/caozuo.html";

    void register(Backend b) throws Exception {
        JSONArray seed = b.readArray("videos.json");
        for (int i = 0; i < seed.length(); i++) videos.add(seed.getJSONObject(i));

        b.route("GET", "api/Video/List", r -> {
            JSONArray data = new JSONArray();
            synchronized (videos) {
                for (JSONObject v : videos) {
                    if (r.p("type").isEmpty() || r.p("type").equals(v.optString("type"))) data.put(v);
                }
            }
            return Backend.ok(data);
        });
        b.route("GET", "api/Caozuo", r -> Backend.ok(new JSONObject().put("url", skillUrl)));
    }
}
