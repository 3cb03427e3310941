/*
 * Holds a fixed web address as a public string constant.
 */
package com.norravel.htdocz;

public class UrlActivity {

    public static final String websiteurl = "https://app.example";
}
