package com.velrozo.muell.datatypes;

/**
 * One FAQ entry of a town, as the faq list of the server maps it.
 */
public class Question {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
