/*
 * Bean holding a score and a comment. The score is a boxed Integer, so an unset score reads as
 * null, and this class does not enforce its range.
 */
package com.peldafen.passenger.data.models;

/**
 * The passenger's rating of a ride: a score of 1 to 5 stars and a comment.
 */
public class Rating extends Model {
    private Integer score;
    private String comment;

    public String getComment() {
        return comment;
    }

    public Integer getScore() {
        return score;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setScore(Integer score) {
        this.score = score;
    }
}
