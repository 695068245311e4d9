/*
 * One call stores the details, and the outcome arrives later through the completion, with an
 * Exception on failure.
 */
package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

/**
 * A push provider that can store the user's details; completion gets null on success.
 */
public interface PPUserData {

    void saveUserData(Dictionary userDetails, RunnableWith<Exception> completion);
}
