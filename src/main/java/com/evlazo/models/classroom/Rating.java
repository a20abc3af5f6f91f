/*
 * One classroom review; the user name, picture URL and review text carry PIText or PIImage
 * annotations naming view ids, and the name and text start with preset strings.
 */
package com.evlazo.models.classroom;

import com.evlazo.R;
import com.evlazo.screens.classroom.adapter.piadapter.PIImage;
import com.evlazo.screens.classroom.adapter.piadapter.PIText;

public class Rating {

    public long id;
    public long classroomId;
    public String clasroomName;
    @PIText(id = R.id.tv_rating_user_name, isTime = false)
    public String userName = "Sample Student";
    public int rating;
    /**
     * The image annotation asks for a 40 by 40 size and marks the value as not a source file.
     */
    @PIImage(id = R.id.iv_rating_user, width = 40, height = 40,isSourceFile = false)
    public String userPicUrl;
    @PIText(id = R.id.tv_rating_user_review, isTime = false)
    public String reviewText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Fusce feugiat nulla id scelerisque consectetur.";

    class ReviewUser {
        public long id;
        public String name;
    }
}
