package org.milavan.slrtoolx.controller.search;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import de.bpetry.util.Log;
import de.bpetry.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.milavan.slrtoolx.logger.Console;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * This class loads webpages either with JSoup or with HtmlUnit.
 * Failed HTML requests are retried a few times; a 503 response (access denied) aborts loading.
 */
public class Webpage {

    /**
     * Defines the possible methods to load web content.
     * HTML uses a plain HTTP request, JSON uses HtmlUnit, which can
     * also run JavaScript to load additional content.
     */
    public enum LoadMethod {HTML, JSON}

    /**
     * A loadJSON url with this prefix names anchor text to click on the current page instead of a
     * url to fetch.
     */
    public static final String JAVASCRIPT_URL = "javascript:";

    /**
     * Current webpage this browser instance is loading
     */
    private String url = "";

    /**
     * Property indicates if this instance of browser is still busy
     */
    private boolean isLoading = false;

    /**
     * Last load method which was invoked to fill the docuemnt/webpage
     */
    private LoadMethod loadMethod = LoadMethod.HTML;

    /**
     * Document as result of a HTML request
     */
    private Document document = null;

    /**
     * Webpage object created by the HtmlUnit client
     */
    private HtmlPage webpage = null;

    /**
     * Time to wait if AJAX events occurred in the page to load additional content
     * using back-end JavaScript functions and stops afterwards. Do only set once.
     */
    private int timeToWaitForJS = 0;

    /**
     * Given instruction whether to cancel, after the current blocking call stops.
     */
    private boolean cancel = false;

    /**
     * Shared HtmlUnit client emulating Chrome
     */
    private static WebClient webClient = null;

    /**
     * Gets the url of the currently loaded page as string.
     *
     * @return
     *  The url of the last page loaded via JSON or an empty string if none was loaded that way.
     */
    public String getURL() {
        // Only loadJSON sets this; loadHTML leaves it unchanged.
        return this.url;
    }

    /**
     * Gets the parsed document of a page if HTML is used. If JSON is used, this
     * is auto-generated from the downloaded web page.
     *
     * @return
     *  The Document to parse or null if no webpage was loaded yet.
     */
    public Document getDocument() { return this.document;}

    /**
     * Gets the current downloaded web page using JSON.
     *
     * @return
     *  The HtmlPage object or null if no web page was loaded via JSON yet.
     */
    public HtmlPage getWebpage() { return webpage; }

    /**
     * Loads a web page into the document stored in this instance. If HTML is used, document can be
     * set directly. When JSON is used, JavaScript will be loaded too and can generate the document
     * from the HTML page later on.
     *
     * @param url
     *              The url to load.
     * @param method
     *              How to load the webpage.
     * @return
     *  true if webpage could be loaded successfully.
     */
    public boolean load(String url, LoadMethod method) {
        switch (method) {
            case HTML: return loadHTML(url);
            case JSON: return loadJSON(url);
            default:  return false;
        }
    }

    /**
     * Invoke this method to delay parsing the DOM during per JSON.
     * Only works if JSON is used to download the webpage.
     *
     * @param time
     *          Time to wait in milliseconds.
     */
    public void setWaitForJavaScriptOnce(int time) {
        // This applies only to the next loadJSON call, which resets it to 0 after waiting.
        this.timeToWaitForJS = time;
    }

    public void logToFile(String filename) {
        try {
            // PrintWriter truncates an existing file of that name.
            PrintWriter writer = new PrintWriter(filename);
            writer.println(this.getDocument().toString());
            writer.close();
        } catch (FileNotFoundException ex) { Log.warning("Could not save webpage to file", ex); }
    }

    /**
     * Cancels loading after last blocking call. This may takes up to 5 seconds.
     * This method has no effect on java script loading.
     */
    public void cancel() {
        // The flag is set only while loading; calling this while idle clears it. loadHTML checks
        // it only between trials, after the 5 second pause.
        this.cancel = isLoading;
    }

    /**
     * Loads webpage using simple HTTP GET request.
     *
     * @param url
     *          The url to load.
     * @return
     *  true if webpage could be loaded successfully.
     */
    private boolean loadHTML(String url) {
        loadMethod = LoadMethod.HTML;
        isLoading = true;
        // Clearing the flag stops a cancel from an earlier load from aborting this one.
        cancel = false;
        int trials = 0;
        // There are at most 5 attempts, each followed by a 5 second pause on failure. This means
        // up to 25 seconds of waiting on top of the request times.
        while(trials < 5 && !cancel) {
            try {
                document = Jsoup.connect(url).userAgent("Chrome").get();
                isLoading = false;
                return true;
            } catch (HttpStatusException httpEx) {
                Log.warning("Could not retrieve the webpage '"+httpEx.getUrl()+"'", httpEx);
                // A 503 ends loading at once without further trials.
                if(httpEx.getStatusCode() == 503) {
                    Console.err("Webpage", "Access denied (503)", httpEx.getUrl());
                    isLoading = false;
                    return false; //we were blocked
                } else
                    Console.warn("Webpage", httpEx.getMessage()+" ("+httpEx.getStatusCode()+")", httpEx.getUrl());
            } catch (IOException ex) {
                Log.warning("Could not retrieve the webpage '"+url+"'", ex);
                Console.warn("Webpage", ex.getMessage(), url);
            }
            // The pause also follows the last failed attempt.
            Util.sleep(5000);
            trials++;
        }
        isLoading = false;
        return false;
    }

    /**
     * Loads the webpage using HtmlUnit, which can handle JavaScript (slower).
     * A url starting with JAVASCRIPT_URL clicks the anchor with the following text
     * on the current page instead.
     *
     * @param url
     *          The url to load.
     * @return
     *  true if webpage could be retrieved using a callback to the back-end JavaScript.
     */
    private boolean loadJSON(String url) {
        loadMethod = LoadMethod.JSON;
        isLoading = true;
        try {
            // This needs a page already loaded via JSON. Missing anchor text raises
            // ElementNotFoundException, which is caught below.
            if(url.startsWith(JAVASCRIPT_URL)) {
                String anchorText = url.substring(JAVASCRIPT_URL.length());
                HtmlAnchor anchor = webpage.getAnchorByText(anchorText);
                webpage = anchor.click();
            } else
                webpage = getWebClient(true).getPage(url);
            if (timeToWaitForJS > 0) {
                // Passing false reuses the client that loaded the page, so its background
                // JavaScript is the one waited for.
                getWebClient(false).waitForBackgroundJavaScript(timeToWaitForJS);
                timeToWaitForJS = 0; //wait only once.
            }
            this.url = webpage.getBaseURL().toString();
            // The document is built from the page's XML so callers can read it with Jsoup
            // whichever load method was used.
            this.document = Jsoup.parse(webpage.asXml());
            isLoading = false;
            return true;
        } catch (ElementNotFoundException | IOException | FailingHttpStatusCodeException e) {
            Log.warning("Could not retrieve the webpage via JSON '"+url+"'", e);
        }
        isLoading = false;
        return false;
    }

    /**
     * Acts as a singleton web client. Allows asynchronous Ajax communication.
     *
     * @param newClient
     *          Whether to replace the existing client by a new one.
     * @return
     *      The single or newly created web client instance.
     */
    private static WebClient getWebClient(boolean newClient) {
        if(webClient == null || newClient) {
            if(webClient != null) //create a new one
               webClient.close();
            webClient = new WebClient(BrowserVersion.CHROME);
            // This silences HtmlUnit's own logging for every client.
            Logger.getLogger("com.gargoylesoftware").setLevel(Level.OFF);
            webClient.getOptions().setJavaScriptEnabled(true);
            // Script errors on a page do not abort the load.
            webClient.getOptions().setThrowExceptionOnScriptError(false);
            webClient.getOptions().setCssEnabled(false);
            // AJAX calls started by the page's main thread are run synchronously, so their content
            // is present when getPage returns.
            webClient.setAjaxController(new NicelyResynchronizingAjaxController()); //asynchronous background jobs
        }
        return webClient;
    }
}
