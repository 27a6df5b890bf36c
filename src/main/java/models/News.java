/*
 * Mutable holder for one news item: text fields, up to four picture references, a date kept as
 * given, an attached file, and like, share and visit counters.
 */
package models;

/**
 * One news item of the news list (actSornaNews).
 */
public class News {
    /**
     * Every string stays null until its setter runs. Nothing is parsed or checked, so the date is
     * whatever text the caller passes.
     */
    private String newsId, newsTitle, newsBody, newsPic, newsPic1, newsPic2, newsPic3, newsDate, newsFile;
    /**
     * The counters start at 0 and are stored as given, with no range check.
     */
    private int newsLikes, newsShares, newsVisits;

    /**
     * The id is set at construction, though setNewsId can replace it later.
     */
    public News(String id) {
        this.newsId = id;
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public String getNewsBody() {
        return newsBody;
    }

    public void setNewsBody(String newsBody) {
        this.newsBody = newsBody;
    }

    public String getNewsPic() {
        return newsPic;
    }

    public void setNewsPic(String newsPic) {
        this.newsPic = newsPic;
    }

    /**
     * newsPic1 to newsPic3 are separate slots beside newsPic, and each is read and written on its
     * own.
     */
    public String getNewsPic1() {
        return newsPic1;
    }

    public void setNewsPic1(String newsPic1) {
        this.newsPic1 = newsPic1;
    }

    public String getNewsPic2() {
        return newsPic2;
    }

    public void setNewsPic2(String newsPic2) {
        this.newsPic2 = newsPic2;
    }

    public String getNewsPic3() {
        return newsPic3;
    }

    public void setNewsPic3(String newsPic3) {
        this.newsPic3 = newsPic3;
    }

    public String getNewsDate() {
        return newsDate;
    }

    public void setNewsDate(String newsDate) {
        this.newsDate = newsDate;
    }

    public void setNewsFile(String newsFile) {
        this.newsFile = newsFile;
    }

    public int getNewsLikes() {
        return newsLikes;
    }

    public void setNewsLikes(int newsLikes) {
        this.newsLikes = newsLikes;
    }

    public int getNewsShares() {
        return newsShares;
    }

    public void setNewsShares(int newsShares) {
        this.newsShares = newsShares;
    }

    public int getNewsVisits() {
        return newsVisits;
    }

    public void setNewsVisits(int newsVisits) {
        this.newsVisits = newsVisits;
    }
}
