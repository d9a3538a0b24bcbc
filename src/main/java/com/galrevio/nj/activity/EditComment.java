/*
 * Collects a free-text comment and a star rating and hands them back to the activity that started
 * it for a result. Commit finishes with RESULT_OK and the extras "comment_content" (String) and
 * "rating" (float); back finishes with RESULT_CANCELED and no data.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.galrevio.nj.R;

public class EditComment extends Activity implements View.OnClickListener
{
	private Button back;
	private Button commit;
	public RatingBar ratingBar;
	private String editContent;
	private EditText editText = null;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		setContentView(R.layout.edit_commet);
		initViews();
		super.onCreate(savedInstanceState);
	}
	private void initViews()
	{
		back = (Button)findViewById(R.id.edit_back_btn);
		back.setOnClickListener(this);
		commit = (Button)findViewById(R.id.edit_comment_btn);
		commit.setOnClickListener(this);
		editText = (EditText)findViewById(R.id.edit_id);
		ratingBar = (RatingBar)findViewById(R.id.edit_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{	
			public void onRatingChanged(RatingBar bar, float rating,boolean fromUser) 
			{
				ratingBar.setRating(rating);
			}
		});
		
	}
	@Override
	public void onClick(View v)
	{
		// Read on every click, including back, so it holds the text as it was when a button was
		// pressed.
		editContent = editText.getText().toString();
		switch(v.getId())
		{
			case R.id.edit_back_btn:
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
				break;
			case R.id.edit_comment_btn:
				Intent intent = new Intent();
				intent.putExtra("comment_content", editContent);
				// getRating returns a float, so the caller must read this extra as a float.
				intent.putExtra("rating", ratingBar.getRating());
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
				break;
		}
		
	 }

}
