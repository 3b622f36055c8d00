package com.torlelin.manager.api;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.RequestLine;

/**
 * A Reporter answer whose status code is none of the expected ones.
 */
public class UnexpectedStatusException extends IOException {
    private final int got;

    public UnexpectedStatusException(RequestLine requestLine, int[] expected, int got) {
        super(String.format("%s: expected %s, got %d", requestLine, Arrays.toString(expected), got));
        this.got = got;
    }

    public int getGot() {
        return got;
    }
}
