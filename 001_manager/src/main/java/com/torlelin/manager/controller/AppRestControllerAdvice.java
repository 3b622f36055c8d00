/*
 * Maps service and repository failures to HTTP error responses for every REST controller. Each
 * exception is logged with the request line and client address. One level of cause is then
 * unwrapped, and request-body validation errors are turned into an IllegalArgumentException. A
 * status is chosen from the exception type and sent with the exception's message.
 */
package com.torlelin.manager.controller;

import java.io.IOException;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class AppRestControllerAdvice {

    private Logger logger = LoggerFactory.getLogger(AppRestControllerAdvice.class);

    /**
     * Registered for Exception, so it handles any exception a controller throws. The status stays
     * 500 unless one of the type checks below matches.
     */
    @ExceptionHandler(Exception.class)
    public void handleException(HttpServletRequest request, HttpServletResponse response, Exception e) throws IOException {
        logger.error("{} {} from {}", request.getMethod(), request.getRequestURI(), request.getRemoteAddr(), e);
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        // Unwraps one level only. For example, a RuntimeException wrapping an
        // EntityNotFoundException yields 404. A null cause, or a cause that is an Error, leaves e
        // as it is.
        if (e.getCause() instanceof Exception) {
            e = (Exception) e.getCause();
        }
        // Errors in client request body validation:
        if (e instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException mae = (MethodArgumentNotValidException) e;
            // Only the first binding error is reported. Its default message becomes the response
            // text, and the rewrap sends it down the 400 branch.
            ObjectError oe = mae.getBindingResult().getAllErrors().get(0);
            e = new IllegalArgumentException(oe.getDefaultMessage());
        }
        if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            status = HttpStatus.BAD_REQUEST;
        }
        if (e instanceof EntityNotFoundException) {
            status = HttpStatus.NOT_FOUND;
        }
        if (e instanceof EntityExistsException || e instanceof DataIntegrityViolationException) {
            status = HttpStatus.CONFLICT;
        }
        if (e instanceof AccessDeniedException) {
            status = HttpStatus.FORBIDDEN;
        }
        // The message comes from the possibly unwrapped exception, not from the one that was
        // logged.
        response.sendError(status.value(), e.getMessage());
    }

}
