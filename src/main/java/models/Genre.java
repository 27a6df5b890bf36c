/*
 * Plain holder for one genre's id, title, thumbnail, item count and nationality flag, filled
 * through setters after construction.
 */
package models;

/**
 * A genre or a singer of the music tabs (GenreListFragment).
 */
public class Genre {
    private int genreId, genreCount;
    private String genreTitle, genreThumbnail;
    private boolean genreNationality;

    /**
     * The id is fixed here and has no setter. Title and thumbnail stay null and the count stays 0
     * until they are set.
     */
    public Genre(int id) {
        this.genreId = id;
    }

    public int getGenreId() {
        return genreId;
    }

    public String getGenreTitle() {
        return genreTitle;
    }

    public void setGenreTitle(String genreTitle) {
        this.genreTitle = genreTitle;
    }

    public String getGenreThumbnail() {
        return genreThumbnail;
    }

    public void setGenreThumbnail(String genreThumbnail) {
        this.genreThumbnail = genreThumbnail;
    }

    public int getGenreCount() {
        return genreCount;
    }

    public void setGenreCount(int genreCount) {
        this.genreCount = genreCount;
    }

    public void setGenreNationality(boolean genreNationality) {
        this.genreNationality = genreNationality;
    }
}
