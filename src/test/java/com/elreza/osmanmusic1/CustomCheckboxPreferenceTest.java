package com.elreza.osmanmusic1;

import static org.junit.Assert.assertFalse;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNoLongerSingleLine() {
        ContextThemeWrapper context = new ContextThemeWrapper(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme),
                R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that needs more than one line to be read in full");

        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(), (ViewGroup) row.findViewById(android.R.id.widget_frame));
        TextView title = row.findViewById(android.R.id.title);
        title.setSingleLine(true);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
