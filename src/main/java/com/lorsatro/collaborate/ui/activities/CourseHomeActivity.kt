/*
 * Hosts a course's screens: it reads a Course from the "intent_course" extra, stores it in the
 * activity-scoped ContentViewModel and shows CourseHomeFragment. When the home fragment reports a
 * start, a lesson section list replaces it. showInstructions swaps in the instructions screen the
 * same way. Both swaps go on the back stack, so the base class's back handling returns to the home
 * fragment.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.ui.fragments.CourseHomeFragment
import com.lorsatro.collaborate.ui.fragments.CourseInstructionsFragment
import com.lorsatro.collaborate.ui.fragments.CourseLessonSectionListFragment
import com.lorsatro.collaborate.viewmodels.ContentViewModel
import androidx.lifecycle.ViewModelProvider

class CourseHomeActivity : BaseActivity(), CourseHomeFragment.Callbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        // API 33 and above use the typed getParcelableExtra; older versions use the untyped one. A
        // missing extra yields an empty Course().
        val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("intent_course", Course::class.java) ?: Course()
        else
            intent.getParcelableExtra<Course>("intent_course") ?: Course()
        // The model is scoped to this activity, so fragments that ask the activity for it see the
        // same content. It is set again on every creation, including recreations.
        val contentViewModel = ViewModelProvider(this)[ContentViewModel::class.java]
        contentViewModel.setContent(content)
        if (savedInstanceState == null) {
            val fragment = CourseHomeFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    fun showInstructions(bundle: Bundle) {
        val fragment = CourseInstructionsFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onCourseStart(course: Course) {
        // The course id is nested under "intent_options" with the key Course.KEY_COURSE_ID, and
        // the full course is also passed as "intent_course".
        val intentOptions = Bundle().apply {
            putString(Course.KEY_COURSE_ID, course.id)
        }
        val args = Bundle().apply {
            putBundle("intent_options", intentOptions)
            putParcelable("intent_course", course)
        }
        val fragment = CourseLessonSectionListFragment.newInstance(args)
        // Replacing with addToBackStack gives one back stack entry, so the first back press pops
        // back to the home fragment instead of finishing.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, CourseHomeActivity::class.java)
        }
    }
}
