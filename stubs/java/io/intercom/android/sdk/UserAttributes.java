// Stands in for the Intercom SDK's UserAttributes: the user's details sent along with a
// registration.
package io.intercom.android.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> mAttributes;

    private UserAttributes(Map<String, Object> attributes) {
        mAttributes = attributes;
    }

    @Override
    public String toString() {
        return mAttributes.toString();
    }

    /**
     * Intercom's builder also sets fields such as the name, phone and company, but this one takes
     * only the user id, email and custom attributes.
     */
    public static final class Builder {
        private final Map<String, Object> mAttributes = new LinkedHashMap<>();
        private final Map<String, Object> mCustomAttributes = new LinkedHashMap<>();

        public Builder withUserId(String userId) {
            mAttributes.put("user_id", userId);
            return this;
        }

        public Builder withEmail(String email) {
            mAttributes.put("email", email);
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            mCustomAttributes.put(key, value);
            return this;
        }

        public Builder withCustomAttributes(Map<String, ?> attributes) {
            if (attributes != null)
                mCustomAttributes.putAll(attributes);
            return this;
        }

        public UserAttributes build() {
            Map<String, Object> attributes = new LinkedHashMap<>(mAttributes);
            attributes.put("custom_attributes", new LinkedHashMap<>(mCustomAttributes));
            return new UserAttributes(attributes);
        }
    }
}
