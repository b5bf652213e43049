/*
 * Pairs a header title with the list of articles shown under it; the getters and setters read and
 * replace these two fields directly.
 */
package za.co.solrovel.ofm.Media;

import java.util.ArrayList;

public class ArticleSection {
    private String headerTitle;
    private ArrayList<Article> allArticlesInSection;

    public ArticleSection() {
    }

    public ArticleSection(String headerTitle, ArrayList<Article>
            allItemsInSection) {

        this.headerTitle = headerTitle;
        // Stores the caller's list itself, so later changes the caller makes to that list show up
        // through getAllItemsInSection.
        this.allArticlesInSection = allItemsInSection;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }
    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }
    public ArrayList<Article> getAllItemsInSection() {
        return allArticlesInSection;
    }
    public void setAllItemsInSection(ArrayList<Article> allItemsInSection) {
        this.allArticlesInSection = allItemsInSection;
    }

}
