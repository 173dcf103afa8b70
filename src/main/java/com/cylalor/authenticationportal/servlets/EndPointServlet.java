/*
 * Servlet that overrides HttpServlet's POST handler, so POST requests reach doPost instead of the
 * default unsupported-method reply.
 */
package com.cylalor.authenticationportal.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * End point
 *
 */
public class EndPointServlet extends HttpServlet {

    /**
     * The container calls this for each POST request; it reads nothing and writes no response
     * body.
     */
    public void doPost(HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {
    }
}
