// Stand-in for the RBT backend's content database (tones, singers, lists, placements, banners,
// categories, FAQ, agreement, package texts) and the updater's configuration, read from
// catalogue.json next to this file.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The read-only data of the stand-in servers, loaded from the class-path resource
 * standin/catalogue.json, and the builders of the JSON objects the app's model classes read.
 */
final class Catalogue {

    /** A tone: from the catalogue (uploadType 1) or uploaded by a user (uploadType 3). */
    static final class Tone {
        final long id;
        final String name;
        final String singer;
        final int albumId;
        final int duration;
        final int uploadType;
        /** Owner's GSM and stored bytes of an uploaded tone; null for catalogue tones. */
        final String ownerGsm;
        final byte[] audio;

        Tone(long id, String name, String singer, int albumId, int duration, int uploadType,
                String ownerGsm, byte[] audio) {
            this.id = id;
            this.name = name;
            this.singer = singer;
            this.albumId = albumId;
            this.duration = duration;
            this.uploadType = uploadType;
            this.ownerGsm = ownerGsm;
            this.audio = audio;
        }
    }

    /** A tone list: its name and tone ids in order. */
    static final class ToneList {
        final int id;
        final String name;
        final List<Long> toneIds;

        ToneList(int id, String name, List<Long> toneIds) {
            this.id = id;
            this.name = name;
            this.toneIds = toneIds;
        }
    }

    final JsonObject data;
    final Map<Long, Tone> tones = new LinkedHashMap<Long, Tone>();
    final Map<Integer, ToneList> lists = new LinkedHashMap<Integer, ToneList>();
    /** Singer name to artist image name, in data order. */
    final Map<String, String> singers = new LinkedHashMap<String, String>();
    /** Base URL of the running server, "http://127.0.0.1:P/". */
    private final String base;

    Catalogue(String base) throws IOException {
        this.base = base;
        InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            throw new IOException("standin/catalogue.json is not on the class path");
        }
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        for (JsonElement e : data.getAsJsonArray("singers")) {
            JsonObject s = e.getAsJsonObject();
            singers.put(s.get("name").getAsString(), s.get("image").getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("tones")) {
            JsonObject t = e.getAsJsonObject();
            Tone tone = new Tone(t.get("toneId").getAsLong(), t.get("toneName").getAsString(),
                    t.get("singerName").getAsString(), t.get("albumId").getAsInt(), t.get("duration").getAsInt(),
                    1, null, null);
            tones.put(tone.id, tone);
        }
        for (JsonElement e : data.getAsJsonArray("lists")) {
            JsonObject l = e.getAsJsonObject();
            List<Long> ids = new ArrayList<Long>();
            for (JsonElement id : l.getAsJsonArray("tones")) {
                ids.add(id.getAsLong());
            }
            lists.put(l.get("id").getAsInt(), new ToneList(l.get("id").getAsInt(), l.get("listName").getAsString(), ids));
        }
    }

    /** Absolute URL of a generated image, e.g. http://127.0.0.1:P/rbtarti/img/album-11-m.png. */
    String image(String name) {
        return base + "rbtarti/img/" + name + ".png";
    }

    /** The Rbt object of a tone (model/Rbt field names). */
    JsonObject toneJson(Tone tone) {
        String cover = tone.uploadType == 3 ? "voice-" + tone.id : "album-" + tone.albumId;
        JsonObject o = new JsonObject();
        o.addProperty("toneId", String.valueOf(tone.id));
        o.addProperty("toneName", tone.name);
        o.addProperty("singerName", tone.singer);
        o.addProperty("albumId", tone.albumId);
        o.addProperty("duration", tone.duration);
        o.addProperty("smallAlbumCover", image(cover + "-s"));
        o.addProperty("mediumAlbumCover", image(cover + "-m"));
        o.addProperty("largeAlbumCover", image(cover + "-l"));
        o.addProperty("xLargeAlbumCover", image(cover + "-xl"));
        o.addProperty("smsKeyword", "TON " + tone.id);
        o.addProperty("shareLink", base + "rbtarti/ton/" + tone.id);
        o.addProperty("idForRE", "RE" + tone.id);
        o.addProperty("uploadType", tone.uploadType);
        return o;
    }

    /** The Artist object of a singer (model/Artist). */
    JsonObject artistJson(String singer) {
        String img = singers.containsKey(singer) ? singers.get(singer) : "artist-" + Math.abs(singer.hashCode());
        JsonObject o = new JsonObject();
        o.addProperty("name", singer);
        o.addProperty("smallAlbumCover", image(img + "-s"));
        o.addProperty("mediumAlbumCover", image(img + "-m"));
        o.addProperty("largeAlbumCover", image(img + "-l"));
        return o;
    }

    /** The ids of the lists placed at a placement; empty for an unknown placement. */
    List<Integer> placement(String name) {
        List<Integer> ids = new ArrayList<Integer>();
        JsonObject placements = data.getAsJsonObject("placements");
        if (name != null && placements.has(name)) {
            for (JsonElement id : placements.getAsJsonArray(name)) {
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    /** Banner objects {imageUrl, rbtListName, rbtListId} of a placement. */
    JsonArray banners(String placementName) {
        JsonArray result = new JsonArray();
        JsonObject banners = data.getAsJsonObject("banners");
        if (placementName == null || !banners.has(placementName)) {
            return result;
        }
        for (JsonElement e : banners.getAsJsonArray(placementName)) {
            JsonObject b = e.getAsJsonObject();
            ToneList list = lists.get(b.get("listId").getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("imageUrl", image(b.get("image").getAsString()));
            o.addProperty("rbtListName", list.name);
            o.addProperty("rbtListId", list.id);
            result.add(o);
        }
        return result;
    }

    /** Category objects {name, imageUrl, lists:[{listName, id}]} of a category placement. */
    JsonArray categories(String placementName) {
        JsonArray result = new JsonArray();
        JsonObject categories = data.getAsJsonObject("categories");
        if (placementName == null || !categories.has(placementName)) {
            return result;
        }
        for (JsonElement e : categories.getAsJsonArray(placementName)) {
            JsonObject c = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("name", c.get("name").getAsString());
            o.addProperty("imageUrl", image(c.get("image").getAsString()));
            JsonArray subLists = new JsonArray();
            for (JsonElement id : c.getAsJsonArray("lists")) {
                ToneList list = lists.get(id.getAsInt());
                JsonObject sub = new JsonObject();
                sub.addProperty("listName", list.name);
                sub.addProperty("id", list.id);
                subLists.add(sub);
            }
            o.add("lists", subLists);
            result.add(o);
        }
        return result;
    }

    JsonArray faq() {
        return data.getAsJsonArray("faq");
    }

    String agreement() {
        return data.get("agreement").getAsString();
    }

    String api(String key) {
        return data.getAsJsonObject("api").get(key).getAsString();
    }

    String packageText(String key) {
        return data.getAsJsonObject("packages").get(key).getAsString();
    }

    JsonObject updater() {
        return data.getAsJsonObject("updater");
    }

    JsonArray users() {
        return data.getAsJsonArray("users");
    }
}
