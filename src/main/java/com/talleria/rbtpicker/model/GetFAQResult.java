package com.talleria.rbtpicker.model;

/**
 * One FAQ entry: a question and its answer.
 */
public class GetFAQResult {

    public String question;
    public String answer;

    @Override
    public String toString() {
        return "GetFAQResult{" +
                "question='" + question + '\'' +
                ", answer='" + answer + '\'' +
                '}';
    }
}
