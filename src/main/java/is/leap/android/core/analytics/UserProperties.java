/*
 * Holds descriptive attributes of a user and turns them into a JSON object. Values are gathered by
 * the nested Builder through chained setters and handed all at once to the private constructor in
 * build(). The public no-argument constructor instead leaves every field null, for direct
 * assignment to the public fields. toJson reads those fields and writes only the ones that are
 * present, under the key constants declared here. Fields stay mutable after an object is built.
 */
package is.leap.android.core.analytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProperties {
    // Standard user properties
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_AGE = "user_age";
    public static final String GENDER = "gender";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * Unlike the other keys, this one maps to a nested JSON object rather than a single value.
     */
    public static final String EXTRAS = "extras";

    // User properties
    public String userId;
    public String userName;
    public String userEmail;
    /**
     * Age is kept as text, so toJson writes it as a JSON string, and an empty string is omitted
     * like any other empty text field.
     */
    public String userAge;
    public String gender;
    public String city;
    public String state;
    public String country;
    /**
     * Boxed so that null can mean absent; toJson keeps 0.0 and writes it.
     */
    public Double latitude;
    public Double longitude;
    /**
     * The map reference is stored as given, so later changes to the caller's map show up here and
     * in later toJson output.
     */
    public Map<String, String> extras;

    // Private constructor to be accessed only by Builder
    private UserProperties(String userId, String userName, String userEmail, String userAge, String gender, String city, String state, String country, Double latitude, Double longitude, Map<String, String> extras) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userAge = userAge;
        this.gender = gender;
        this.city = city;
        this.state = state;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.extras = extras;
    }

    /**
     * Every field starts null here, so toJson on a fresh instance returns an empty JSON object
     * rather than null.
     */
    public UserProperties() {

    }

    /**
     * Returns null only for a null argument. String fields are skipped when null or empty; for
     * example, userId "u1" with city "" gives {"user_id":"u1"}. A NaN or infinite coordinate makes
     * JSONObject.put throw JSONException.
     */
    public static JSONObject toJson(UserProperties userProperties) throws JSONException {
        if (userProperties == null) {
            return null;
        }

        // Each field is copied into a local inside its condition so it is read once for both the
        // check and the put.
        String userId, userName, userEmail, userAge, gender, city, state, country;
        Double latitude, longitude;
        Map<String, String> extras;

        JSONObject userPropertiesJson = new JSONObject();

        if ((userId = userProperties.userId) != null && !userId.isEmpty()) {
            userPropertiesJson.put(USER_ID, userId);
        }

        if ((userName = userProperties.userName) != null && !userName.isEmpty()) {
            userPropertiesJson.put(USER_NAME, userName);
        }

        if ((userEmail = userProperties.userEmail) != null && !userEmail.isEmpty()) {
            userPropertiesJson.put(USER_EMAIL, userEmail);
        }

        if ((userAge = userProperties.userAge) != null && !userAge.isEmpty()) {
            userPropertiesJson.put(USER_AGE, userAge);
        }

        if ((gender = userProperties.gender) != null && !gender.isEmpty()) {
            userPropertiesJson.put(GENDER, gender);
        }

        if ((city = userProperties.city) != null && !city.isEmpty()) {
            userPropertiesJson.put(CITY, city);
        }

        if ((state = userProperties.state) != null && !state.isEmpty()) {
            userPropertiesJson.put(STATE, state);
        }

        if ((country = userProperties.country) != null && !country.isEmpty()) {
            userPropertiesJson.put(COUNTRY, country);
        }

        // Only a null check here, so a coordinate of exactly 0.0 is still written.
        if ((latitude = userProperties.latitude) != null) {
            userPropertiesJson.put(LATITUDE, latitude);
        }

        if ((longitude = userProperties.longitude) != null) {
            userPropertiesJson.put(LONGITUDE, longitude);
        }

        if ((extras = userProperties.extras) != null && !extras.isEmpty()) {
            // The map's entries are copied into a new nested object, and an empty map is left out
            // entirely.
            userPropertiesJson.put(EXTRAS, new JSONObject(extras));
        }

        return userPropertiesJson;
    }

    // Builder class to construct a UserProperties object
    public static class Builder {
        // Define variables in builder to set properties
        private String userId;
        private String userName;
        private String userEmail;
        private String userAge;
        private String gender;
        private String city;
        private String state;
        private String country;
        private Double latitude;
        private Double longitude;
        private Map<String, String> extras;

        // Setter methods to set properties
        public Builder setUserId(String userId) {
            // Setters accept null or empty values without checking; filtering happens only in
            // toJson.
            this.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setUserEmail(String userEmail) {
            this.userEmail = userEmail;
            return this;
        }

        public Builder setUserAge(String userAge) {
            this.userAge = userAge;
            return this;
        }

        public Builder setGender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        // Build method to construct a UserProperties object with set properties
        public UserProperties build() {
            // The builder can be reused after this call, and each built object shares the same
            // extras map reference.
            return new UserProperties(userId, userName, userEmail, userAge, gender, city, state, country, latitude, longitude, extras);
        }
    }
}
