package com.lantemex;

/**
 * The user's demographics; nothing sets them, so both are unknown and left out of the request.
 */
class Demographics {

    static Integer getYearOfBirth() {
        return null;
    }

    static String getGender() {
        return null;
    }
}
