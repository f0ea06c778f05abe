/*
 * Shows the project list screen: on a fresh start it inflates the activity layout and puts a
 * ProjectListFragment into the list container, using the same enter and exit animations as the
 * list's own transitions.
 */
package `is`.leap.android.creator.ui.debug.projects.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import `is`.leap.android.creator.R
import `is`.leap.android.creator.ui.debug.projects.fragment.ProjectListFragment

internal class ProjectActivity: FragmentActivity() {

    /**
     * Swaps the project list container's content with enter/exit animations. No back-stack entry
     * is added, so Back closes the activity.
     */
    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.animator.enter_anim, R.animator.exit_anim)
            replace(R.id.fragment_container_project_list, fragment)
            commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_project)

        val projectListFragment = ProjectListFragment()

        // Only on a fresh start, because after recreation the fragment manager restores the
        // previous fragment itself, and replacing it here would drop a restored detail screen.
        if (savedInstanceState == null) replaceFragment(projectListFragment)
    }
}
