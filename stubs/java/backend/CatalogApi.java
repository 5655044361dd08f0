/*
 * Answers the clinic, rating, message, chat, reward, news, e-book and YouTube routes that register
 * binds on the shared BackendServer, so nothing is served until register has run. Each handler
 * reads the seed arrays in backend.data through array(). That helper stores an empty array under
 * any missing key, so new ratings, readBy marks and rewardRedemptions entries stay in the shared
 * data for later calls. The member routes first ask backend.authorized and answer 401 when it
 * gives null. The GET ratings, news, e-book and YouTube routes skip that check, and the YouTube
 * handlers page their lists through page().
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The backend stand-in's calls of one part of the app (see BackendServer): clinics, ratings,
 * messages, the open chat, rewards, news, e-books and the YouTube Data API calls. Seed data keys:
 * clinics, ratings, messages, chats, rewardCategories, rewards, news, ebooks, youtube;
 * rewardRedemptions is added as members redeem.
 */
class CatalogApi {

    static final String NOT_APPLICABLE = "Sorry, this module is not applicable to you.";

    private final BackendServer backend;

    CatalogApi(BackendServer backend) {
        this.backend = backend;
    }

    void register() {
        backend.route("GET", "/api/v3/clinics", this::clinics);
        backend.route("GET", "/api/v3/ratings", this::ratings);
        backend.route("POST", "/api/v3/ratings", this::rate);
        backend.route("GET", "/api/v3/messages", this::messages);
        backend.route("POST", "/api/v3/messages/read", this::markRead);
        backend.route("GET", "/api/v3/chats/lastNotClosed", this::lastOpenChat);
        backend.route("GET", "/api/v3/rewards/categories", this::rewardCategories);
        backend.route("GET", "/api/v3/rewards", this::categoryRewards);
        backend.route("GET", "/api/v3/rewards/detail", this::reward);
        backend.route("POST", "/api/v3/rewards/redeem", this::redeem);
        backend.route("GET", "/api/v3/news", this::news);
        backend.route("GET", "/v2/api/ebooks", req -> BackendServer.Response.ok(new JSONObject().put("ebooks", array("ebooks"))));
        backend.route("GET", "/youtube/v3/channels", this::channels);
        backend.route("GET", "/youtube/v3/playlists", this::playlists);
        backend.route("GET", "/youtube/v3/playlistItems", this::playlistItems);
    }

    private JSONArray array(String key) throws Exception {
        JSONArray array = backend.data.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            backend.data.put(key, array);
        }
        return array;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static BackendServer.Response unauthorized() {
        return BackendServer.Response.error(401, "Your session has expired, please log in again.");
    }

    // ---- clinics (E3, E4) ----

    /**
     * The clinics of the member's programme. Query: programId, and either nric (RSA-encrypted,
     * must be the member's) [+ policyNo, planCode] or recordId (one of the member's records). A
     * member with several records asking by nric without a policy gets 300 [{"id","c"}].
     */
    private BackendServer.Response clinics(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();

        JSONArray records = member.optJSONArray("records");
        String recordId = req.query.get("recordId");
        if (recordId != null) {
            boolean own = false;
            for (int i = 0; records != null && i < records.length(); i++) {
                own |= recordId.equals(records.getJSONObject(i).optString("memberRecordId"));
            }
            if (!own) return BackendServer.Response.conflict("Member record not found.");
        } else {
            String nric;
            try {
                nric = backend.decrypt(req.query.get("nric"));
            } catch (Exception e) {
                nric = null;
            }
            if (nric == null || !nric.trim().equalsIgnoreCase(member.optString("nric"))) {
                return BackendServer.Response.bytes(403, "text/plain; charset=utf-8",
                        "You are not allowed to view clinics for this member.".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            if (records != null && records.length() > 1 && req.query.get("policyNo") == null) {
                JSONArray choices = new JSONArray();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    choices.put(new JSONObject().put("id", record.optString("memberRecordId")).put("c", record.optString("companyName")));
                }
                return BackendServer.Response.json(300, choices);
            }
        }

        int programId = member.optInt("programId");
        JSONArray result = new JSONArray();
        JSONArray clinics = array("clinics");
        for (int i = 0; i < clinics.length(); i++) {
            JSONObject clinic = clinics.getJSONObject(i);
            JSONArray programIds = clinic.optJSONArray("programIds");
            boolean offered = false;
            for (int k = 0; programIds != null && k < programIds.length(); k++) {
                offered |= programIds.optInt(k) == programId;
            }
            if (offered) {
                JSONObject copy = new JSONObject(clinic.toString());
                copy.remove("programIds");
                result.put(copy);
            }
        }
        if (result.length() == 0) return BackendServer.Response.error(404, NOT_APPLICABLE);
        return BackendServer.Response.ok(result);
    }

    // ---- ratings ----

    private BackendServer.Response ratings(BackendServer.Request req) throws Exception {
        return BackendServer.Response.ok(ratingSummary(req.query.get("mastercode")));
    }

    /** {"mastercode","averageRatings" (one decimal),"numberOfRatings","ratings":[newest first]}. */
    private JSONObject ratingSummary(String masterCode) throws Exception {
        JSONArray list = new JSONArray();
        double total = 0;
        JSONArray ratings = array("ratings");
        for (int i = ratings.length() - 1; i >= 0; i--) {
            JSONObject rating = ratings.getJSONObject(i);
            if (rating.optString("mastercode").equals(masterCode)) {
                total += rating.optDouble("rating");
                list.put(new JSONObject()
                        .put("ratingid", rating.optInt("ratingid"))
                        .put("rating", rating.optInt("rating"))
                        .put("comments", rating.optString("comments"))
                        .put("created", rating.optString("created")));
            }
        }
        double average = list.length() == 0 ? 0 : Math.round(total / list.length() * 10) / 10.0;
        return new JSONObject().put("mastercode", masterCode == null ? "" : masterCode)
                .put("averageRatings", average).put("numberOfRatings", list.length()).put("ratings", list);
    }

    /**
     * POST /api/v3/ratings, form: mastercode, rating (1-5), comment. Stores the rating and answers
     * the clinic's new summary (as GET /api/v3/ratings).
     */
    private BackendServer.Response rate(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();
        String masterCode = req.param("mastercode");
        boolean known = false;
        JSONArray clinics = array("clinics");
        for (int i = 0; i < clinics.length(); i++) {
            known |= clinics.getJSONObject(i).optString("mastercode").equals(masterCode);
        }
        if (!known) return BackendServer.Response.conflict("Clinic not found.");
        int value;
        try {
            value = Integer.parseInt(String.valueOf(req.param("rating")).trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        if (value < 1 || value > 5) return BackendServer.Response.conflict("Rating must be from 1 to 5.");
        String comment = req.param("comment");

        JSONArray ratings = array("ratings");
        int id = 0;
        for (int i = 0; i < ratings.length(); i++) {
            id = Math.max(id, ratings.getJSONObject(i).optInt("ratingid"));
        }
        ratings.put(new JSONObject().put("ratingid", id + 1).put("mastercode", masterCode).put("rating", value)
                .put("comments", comment == null ? "" : comment).put("created", now())
                .put("nric", member.optString("nric")));
        backend.log("rating " + value + " for " + masterCode + " by " + member.optString("nric"));
        return BackendServer.Response.ok(ratingSummary(masterCode));
    }

    // ---- messages and chat ----

    private static boolean readBy(JSONObject message, String nric) {
        if (message.optBoolean("read")) return true;
        JSONArray readBy = message.optJSONArray("readBy");
        for (int i = 0; readBy != null && i < readBy.length(); i++) {
            if (readBy.optString(i).equalsIgnoreCase(nric)) return true;
        }
        return false;
    }

    /** {"messages":[{"messageid","title","excerpt","url","created","read"}]}, newest first. */
    private BackendServer.Response messages(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();
        List<JSONObject> list = new ArrayList<>();
        JSONArray messages = array("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            list.add(new JSONObject()
                    .put("messageid", message.optInt("messageid"))
                    .put("title", message.optString("title"))
                    .put("excerpt", message.optString("excerpt"))
                    .put("url", message.optString("url"))
                    .put("created", message.optString("created"))
                    .put("read", readBy(message, member.optString("nric"))));
        }
        list.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
        return BackendServer.Response.ok(new JSONObject().put("messages", new JSONArray(list)));
    }

    /** POST /api/v3/messages/read, form: messageid. */
    private BackendServer.Response markRead(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();
        String id = req.param("messageid");
        JSONArray messages = array("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (String.valueOf(message.optInt("messageid")).equals(id)) {
                if (!readBy(message, member.optString("nric"))) {
                    JSONArray readBy = message.optJSONArray("readBy");
                    if (readBy == null) {
                        readBy = new JSONArray();
                        message.put("readBy", readBy);
                    }
                    readBy.put(member.optString("nric"));
                }
                return BackendServer.Response.ok(new JSONObject().put("messageid", message.optInt("messageid")).put("read", true));
            }
        }
        return BackendServer.Response.error(404, "Message not found.");
    }

    /** The member's latest chat whose status is not "closed"; 404 when there is none. */
    private BackendServer.Response lastOpenChat(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();
        JSONObject last = null;
        JSONArray chats = array("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.getJSONObject(i);
            if (chat.optString("nric").equalsIgnoreCase(member.optString("nric"))
                    && !"closed".equals(chat.optString("status"))
                    && (last == null || chat.optString("created").compareTo(last.optString("created")) > 0)) {
                last = chat;
            }
        }
        if (last == null) return BackendServer.Response.error(404, "No open chat.");
        return BackendServer.Response.ok(last);
    }

    // ---- rewards ----

    private BackendServer.Response rewardCategories(BackendServer.Request req) throws Exception {
        if (backend.authorized(req) == null) return unauthorized();
        return BackendServer.Response.ok(array("rewardCategories"));
    }

    private JSONObject findReward(String pk) throws Exception {
        JSONArray rewards = array("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            if (String.valueOf(reward.optLong("pk")).equals(pk)) return reward;
        }
        return null;
    }

    /** A reward as the list shows it: without the category and the text shown once redeemed. */
    private static JSONObject listed(JSONObject reward) throws Exception {
        JSONObject copy = new JSONObject(reward.toString());
        copy.remove("category");
        copy.remove("redeemedDescription");
        return copy;
    }

    /** Query: category (slug). */
    private BackendServer.Response categoryRewards(BackendServer.Request req) throws Exception {
        if (backend.authorized(req) == null) return unauthorized();
        String slug = req.query.get("category");
        boolean known = false;
        JSONArray categories = array("rewardCategories");
        for (int i = 0; i < categories.length(); i++) {
            known |= categories.getJSONObject(i).optString("slug").equals(slug);
        }
        if (!known) return BackendServer.Response.error(404, "Reward category not found.");
        JSONArray result = new JSONArray();
        JSONArray rewards = array("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            if (reward.optString("category").equals(slug)) result.put(listed(reward));
        }
        return BackendServer.Response.ok(result);
    }

    private JSONObject redemption(String pk, String nric, String memberRecordId) throws Exception {
        JSONArray redemptions = array("rewardRedemptions");
        for (int i = 0; i < redemptions.length(); i++) {
            JSONObject r = redemptions.getJSONObject(i);
            if (r.optString("pk").equals(pk) && r.optString("nric").equalsIgnoreCase(nric)
                    && r.optString("memberRecordId").equals(memberRecordId == null ? "" : memberRecordId)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Query: pk, appName, memberRecordId. The reward, with redeemedReference, redeemedDate and
     * redeemedDescription when this member record has redeemed it (redeemedDate null otherwise).
     */
    private BackendServer.Response reward(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();
        String pk = req.query.get("pk");
        JSONObject reward = findReward(pk);
        if (reward == null) return BackendServer.Response.error(404, "Reward not found.");
        JSONObject result = listed(reward);
        JSONObject redeemed = redemption(pk, member.optString("nric"), req.query.get("memberRecordId"));
        if (redeemed != null) {
            result.put("redeemedReference", redeemed.optString("redeemedReference"))
                    .put("redeemedDate", redeemed.optString("redeemedDate"))
                    .put("redeemedDescription", reward.optString("redeemedDescription"));
        } else {
            result.put("redeemedDate", JSONObject.NULL);
        }
        return BackendServer.Response.ok(result);
    }

    /**
     * POST, form: pk, appName, memberRecordId. Records the redemption and answers {"pk",
     * "redeemedReference", "redeemedDate", "redeemedDescription"}; 409 when already redeemed under
     * that record, expired, or a web-only reward (pk 0).
     */
    private BackendServer.Response redeem(BackendServer.Request req) throws Exception {
        JSONObject member = backend.authorized(req);
        if (member == null) return unauthorized();
        String pk = req.param("pk");
        String memberRecordId = req.param("memberRecordId");
        JSONObject reward = findReward(pk);
        if (reward == null) return BackendServer.Response.error(404, "Reward not found.");
        if (reward.optLong("pk") == 0) return BackendServer.Response.conflict("This reward cannot be redeemed in the app.");
        String endDate = reward.optString("endDate");
        if (!endDate.isEmpty() && endDate.compareTo(now().substring(0, 10)) < 0) {
            return BackendServer.Response.conflict("This reward has expired.");
        }
        if (redemption(pk, member.optString("nric"), memberRecordId) != null) {
            return BackendServer.Response.conflict("This reward has already been redeemed.");
        }
        JSONArray redemptions = array("rewardRedemptions");
        String reference = String.format("RW%s-%04d", pk, redemptions.length() + 1);
        JSONObject redeemed = new JSONObject().put("pk", pk).put("nric", member.optString("nric"))
                .put("memberRecordId", memberRecordId == null ? "" : memberRecordId)
                .put("appName", String.valueOf(req.param("appName")))
                .put("redeemedReference", reference).put("redeemedDate", now());
        redemptions.put(redeemed);
        backend.log("reward " + pk + " redeemed by " + member.optString("nric") + ": " + reference);
        return BackendServer.Response.ok(new JSONObject().put("pk", reward.optLong("pk"))
                .put("redeemedReference", reference).put("redeemedDate", redeemed.optString("redeemedDate"))
                .put("redeemedDescription", reward.optString("redeemedDescription")));
    }

    // ---- news ----

    /** Query: type ("0" Healthcare, "1" Wellness, "2" Laughter). [{"title","link"}]. */
    private BackendServer.Response news(BackendServer.Request req) throws Exception {
        String type = req.query.get("type");
        JSONArray result = new JSONArray();
        JSONArray news = array("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            if (String.valueOf(item.optInt("type")).equals(type)) {
                result.put(new JSONObject().put("title", item.optString("title")).put("link", item.optString("link")));
            }
        }
        return BackendServer.Response.ok(result);
    }

    // ---- YouTube Data API v3 ----

    private JSONObject youtube() {
        JSONObject youtube = backend.data.optJSONObject("youtube");
        return youtube == null ? new JSONObject() : youtube;
    }

    /** The API answers 400 without a key (any key is taken, the app holds a placeholder). */
    private static BackendServer.Response checkKey(BackendServer.Request req) throws Exception {
        String key = req.query.get("key");
        if (key == null || key.isEmpty()) {
            return BackendServer.Response.json(400, new JSONObject().put("error",
                    new JSONObject().put("code", 400).put("message", "Required parameter: key")));
        }
        return null;
    }

    /**
     * Each size entry carries only a url, made by putting the size name into {size}, while
     * thumbnail entries from the real YouTube Data API also give width and height.
     */
    private static JSONObject thumbnails(String url) throws Exception {
        JSONObject thumbnails = new JSONObject();
        if (url != null && !url.isEmpty()) {
            for (String size : new String[]{"default", "medium", "high"}) {
                thumbnails.put(size, new JSONObject().put("url", url.replace("{size}", size)));
            }
        }
        return thumbnails;
    }

    /**
     * One page of items: maxResults (default 5, at most 50) from the offset in pageToken
     * ("page-N"), with nextPageToken while more follow.
     */
    private static BackendServer.Response page(String kind, List<JSONObject> items, BackendServer.Request req) throws Exception {
        int max = 5;
        int offset = 0;
        try {
            if (req.query.get("maxResults") != null) max = Math.max(0, Math.min(50, Integer.parseInt(req.query.get("maxResults"))));
            String token = req.query.get("pageToken");
            if (token != null && !token.isEmpty()) offset = Integer.parseInt(token.replace("page-", ""));
        } catch (NumberFormatException e) {
            return BackendServer.Response.json(400, new JSONObject().put("error",
                    new JSONObject().put("code", 400).put("message", "Invalid value")));
        }
        JSONObject answer = new JSONObject().put("kind", kind);
        int end = Math.min(items.size(), offset + max);
        if (end < items.size()) answer.put("nextPageToken", "page-" + end);
        if (offset > 0) answer.put("prevPageToken", "page-" + Math.max(0, offset - max));
        answer.put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", max));
        answer.put("items", new JSONArray(items.subList(Math.min(offset, items.size()), end)));
        return BackendServer.Response.ok(answer);
    }

    /** Query: id (comma separated), part, key. The known channels among the ids, in that order. */
    private BackendServer.Response channels(BackendServer.Request req) throws Exception {
        BackendServer.Response error = checkKey(req);
        if (error != null) return error;
        List<String> ids = Arrays.asList(String.valueOf(req.query.get("id")).split(","));
        JSONArray items = new JSONArray();
        JSONArray channels = youtube().optJSONArray("channels");
        for (String id : ids) {
            for (int i = 0; channels != null && i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (channel.optString("id").equals(id.trim())) {
                    items.put(new JSONObject().put("kind", "youtube#channel").put("id", id.trim())
                            .put("snippet", new JSONObject().put("title", channel.optString("title"))
                                    .put("description", channel.optString("description"))
                                    .put("thumbnails", thumbnails(channel.optString("thumbnail")))));
                }
            }
        }
        return BackendServer.Response.ok(new JSONObject().put("kind", "youtube#channelListResponse")
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length()))
                .put("items", items));
    }

    /** Query: channelId, part, maxResults, pageToken, key. */
    private BackendServer.Response playlists(BackendServer.Request req) throws Exception {
        BackendServer.Response error = checkKey(req);
        if (error != null) return error;
        List<JSONObject> items = new ArrayList<>();
        JSONArray playlists = youtube().optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            if (playlist.optString("channelId").equals(req.query.get("channelId"))) {
                JSONArray videos = playlist.optJSONArray("videos");
                items.add(new JSONObject().put("kind", "youtube#playlist").put("id", playlist.optString("id"))
                        .put("snippet", new JSONObject().put("channelId", playlist.optString("channelId"))
                                .put("title", playlist.optString("title"))
                                .put("description", playlist.optString("description"))
                                .put("thumbnails", thumbnails(playlist.optString("thumbnail"))))
                        .put("contentDetails", new JSONObject().put("itemCount", videos == null ? 0 : videos.length())));
            }
        }
        return page("youtube#playlistListResponse", items, req);
    }

    /**
     * Query: playlistId, part, maxResults, pageToken, key. A private video comes as the API gives
     * it: titled "Private video", without thumbnails.
     */
    private BackendServer.Response playlistItems(BackendServer.Request req) throws Exception {
        BackendServer.Response error = checkKey(req);
        if (error != null) return error;
        JSONObject found = null;
        JSONArray playlists = youtube().optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            if (playlists.getJSONObject(i).optString("id").equals(req.query.get("playlistId"))) found = playlists.getJSONObject(i);
        }
        if (found == null) {
            return BackendServer.Response.json(404, new JSONObject().put("error",
                    new JSONObject().put("code", 404).put("message", "The playlist identified with the request's playlistId parameter cannot be found.")));
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray videos = found.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            boolean isPrivate = video.optBoolean("private");
            JSONObject snippet = new JSONObject()
                    .put("playlistId", found.optString("id"))
                    .put("position", i)
                    .put("title", isPrivate ? "Private video" : video.optString("title"))
                    .put("description", isPrivate ? "This video is private." : video.optString("description"))
                    .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", video.optString("videoId")));
            if (!isPrivate) snippet.put("thumbnails", thumbnails(video.optString("thumbnail")));
            items.add(new JSONObject().put("kind", "youtube#playlistItem").put("id", video.optString("id"))
                    .put("snippet", snippet)
                    .put("contentDetails", new JSONObject().put("videoId", video.optString("videoId"))));
        }
        return page("youtube#playlistItemListResponse", items, req);
    }
}
