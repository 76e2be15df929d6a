/*
 * Defines a custom chat message that carries a match result, registered under its own type tag as
 * counted and persisted. It moves data two ways. encode and the byte[] constructor convert it to
 * and from UTF-8 JSON, while writeToParcel, the Parcel constructor and CREATOR pass it between
 * Android components. The three free-text strings are URL-encoded in the JSON and held decoded in
 * memory, because the setters decode what encode wrote. sourceImage and the four ints travel
 * unchanged.
 */
package com.bradanix.im.lezhuan.match;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

// 1. 定义消息类
@MessageTag(value = "LZ:MatchMessageMsg",flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class MatchMessage extends MessageContent {
    /**
     * Fields are package-private. Setting the three text fields through their setters decodes
     * them, while direct assignment, as the Parcel constructor does, stores the text unchanged.
     */
    String clubName;//俱乐部名称
    String gameName;//游戏名称
    int number;//比赛房号
    int min;//最小局
    int max;//最大局
    int players;//人数
    String matchResponses;//比赛输赢
    String sourceImage;//截图

    public String getClubName() {
        return clubName;
    }

    /**
     * Null and empty values are stored as they are; anything else is URL-decoded, e.g.
     * "Red+Club%21" becomes "Red Club!". A malformed escape such as "%zz" throws
     * IllegalArgumentException, which is caught, so the field keeps its previous value.
     */
    public void setClubName(String clubName) {

        try {
            if (clubName != null && clubName.length() > 0) {
                this.clubName = URLDecoder.decode(clubName, "UTF-8");
            } else {
                this.clubName = clubName;
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public String getGameName() {
        return gameName;
    }

    /**
     * Same decoding rules as setClubName.
     */
    public void setGameName(String gameName) {

        try {
            if (gameName != null && gameName.length() > 0) {
                this.gameName = URLDecoder.decode(gameName, "UTF-8");
            } else {
                this.gameName = gameName;
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getPlayers() {
        return players;
    }

    public void setPlayers(int players) {
        this.players = players;
    }

    public String getMatchResponses() {
        return matchResponses;
    }

    /**
     * Same decoding rules as setClubName, so the stored outcome text is always the decoded form.
     */
    public void setMatchResponses(String matchResponses) {
        try {
            if (matchResponses != null && matchResponses.length() > 0) {
                this.matchResponses = URLDecoder.decode(matchResponses, "UTF-8");
            } else {
                this.matchResponses = matchResponses;
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public String getSourceImage() {
        return sourceImage;
    }

    /**
     * Stored raw: the image URL is neither decoded here nor encoded in encode.
     */
    public void setSourceImage(String sourceImage) {
        this.sourceImage = sourceImage;
    }

    @Override
    public byte[] encode() {
        // Writes a flat object. In org.json, putting a null value removes the key, so unset string
        // fields are left out. The strings the setters URL-decode are URL-encoded here.
        JSONObject jsonObject = new JSONObject();
        try {
            // URLEncoder writes spaces as '+', so "Red Club" goes out as "Red+Club", and the
            // setter turns it back on decode.
            jsonObject.put("clubName", getClubName() == null ? null : URLEncoder.encode(getClubName(), "UTF-8"));
            jsonObject.put("gameName", getGameName() == null ? null : URLEncoder.encode(getGameName(), "UTF-8"));
            // The ints are always written, so a receiver cannot tell 0 from a value that was never
            // set.
            jsonObject.put("number", getNumber());
            jsonObject.put("min", getMin());
            jsonObject.put("max", getMax());
            jsonObject.put("players", getPlayers());
            jsonObject.put("matchResponses", getMatchResponses() == null ? null : URLEncoder.encode(getMatchResponses(), "UTF-8"));
            jsonObject.put("sourceImage", getSourceImage());

        } catch (JSONException | UnsupportedEncodingException e) {
            // A failure here leaves the keys not yet put out of the JSON, but the partial object
            // is still serialized and returned.
            Log.e("JSONException", e.getMessage());
        }

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Every Java platform must support UTF-8, so this null is reached only if that charset
        // lookup fails.
        return null;
    }


    // 2.实现自定义消息 - 数据结构转换 Byte[]----->MessageContent 对象 --> MessageContent 的构造函数
    public MatchMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            // The fields come either inside a JSON string held under "content" or at top level,
            // as encode writes them.
            JSONObject jsonObject = new JSONObject(jsonStr);

            // With a content key, its string value is parsed again as JSON and only that inner
            // object is read; any keys beside content are ignored.
            JSONObject fieldsJson = jsonObject.has("content") ? new JSONObject(jsonObject.getString("content")) : jsonObject;

            // Each field is set only when its key is present, so absent keys leave the strings
            // null and the ints 0.
            if (fieldsJson.has("clubName"))
                setClubName(fieldsJson.optString("clubName"));


            if (fieldsJson.has("gameName")) {
                setGameName(fieldsJson.optString("gameName"));
            }

            if (fieldsJson.has("number")) {
                // optInt also accepts a numeric string, so "12" gives 12; a value that is not a
                // number gives 0.
                setNumber(fieldsJson.optInt("number"));
            }

            if (fieldsJson.has("min")) {
                setMin(fieldsJson.optInt("min"));
            }

            if (fieldsJson.has("max")) {
                setMax(fieldsJson.optInt("max"));
            }

            if (fieldsJson.has("players")) {
                setPlayers(fieldsJson.optInt("players"));
            }
            if (fieldsJson.has("matchResponses")) {
                setMatchResponses(fieldsJson.optString("matchResponses"));
            }

            if (fieldsJson.has("sourceImage")) {
                setSourceImage(fieldsJson.optString("sourceImage"));
            }
        } catch (JSONException e) {
            // Parsing stops at the first failure; fields already set keep their values and the
            // rest stay at their defaults.
            Log.d("JSONException", e.getMessage());
        }
    }


    public MatchMessage(Parcel in) {

        // The read order must match writeToParcel exactly: two strings, four ints, then two
        // strings. The strings were decoded already, so they are stored without decoding again.
        clubName = ParcelUtils.readFromParcel(in);
        gameName = ParcelUtils.readFromParcel(in);
        setNumber(ParcelUtils.readIntFromParcel(in));
        setMin(ParcelUtils.readIntFromParcel(in));
        setMax(ParcelUtils.readIntFromParcel(in));
        setPlayers(ParcelUtils.readIntFromParcel(in));
        matchResponses = ParcelUtils.readFromParcel(in);
        setSourceImage(ParcelUtils.readFromParcel(in));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the decoded in-memory values in the exact order the Parcel constructor reads them, so
     * changing one side means changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getClubName());
        ParcelUtils.writeToParcel(dest, getGameName());
        ParcelUtils.writeToParcel(dest, getNumber());
        ParcelUtils.writeToParcel(dest, getMin());
        ParcelUtils.writeToParcel(dest, getMax());
        ParcelUtils.writeToParcel(dest, getPlayers());
        ParcelUtils.writeToParcel(dest, getMatchResponses());
        ParcelUtils.writeToParcel(dest, getSourceImage());
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild MatchMessage objects and
     * arrays from a Parcel.
     */
    public static final Creator<MatchMessage> CREATOR = new Creator<MatchMessage>() {

        @Override
        public MatchMessage createFromParcel(Parcel source) {
            return new MatchMessage(source);
        }

        @Override
        public MatchMessage[] newArray(int size) {
            return new MatchMessage[size];
        }
    };
}
