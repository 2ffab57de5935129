/*
 * Shows two pages in a ViewPager, a RecipeListFragment and a RecipesFragment, under a TabLayout
 * whose tabs use custom text views, white when selected and gray otherwise, separated by a thin
 * gray divider. onCreateView must fill the pager adapter, then link the TabLayout to the pager,
 * and only then customize the tabs, because setupWithViewPager creates the tabs from the adapter
 * and getTabAt returns null before that.
 */
package app.recipes

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.seltaria.porkrecipes.RecipeListFragment
import com.seltaria.porkrecipes.RecipesFragment
import com.google.android.material.tabs.TabLayout

class RecipeTabFragment : Fragment() {
    // Views
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private var viewMain: View? = null

    // Context
    private lateinit var con: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView, so con is set before setupTabs and the tab listener
        // read it.
        con = requireContext()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        viewMain = inflater.inflate(R.layout.fragment_recipes_tab, null)

        viewPager = viewMain!!.findViewById(R.id.viewpager)

        setupViewPager(viewPager)

        tabLayout = viewMain!!.findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)

        setupTabs()

        return viewMain
    }

    private fun setupTabs() {

        // The first tab starts white and the second gray to match the pager's initial page at
        // position 0; the listener below keeps the colors in step after that.
        val tabOne = View.inflate(context, R.layout.tab_gray_white, null) as TextView
        tabOne.text = getString(R.string.titlerecipes)
        tabOne.setTextColor(ContextCompat.getColor(con, R.color.white))
        tabLayout.getTabAt(0)!!.setCustomView(tabOne)

        val tabTwo = View.inflate(con, R.layout.tab_gray_white, null) as TextView
        tabTwo.text = getString(R.string.titleuserrecipes)
        tabTwo.setTextColor(ContextCompat.getColor(con, R.color.gray))
        tabLayout.getTabAt(1)!!.setCustomView(tabTwo)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val v = tab.customView as TextView
                v.setTextColor(ContextCompat.getColor(con, R.color.white))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val v = tab.customView as TextView
                v.setTextColor(ContextCompat.getColor(con, R.color.gray))
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // The cast relies on the TabLayout's first child being the LinearLayout that holds the tab
        // views. SHOW_DIVIDER_MIDDLE draws the 1 by 1 gray drawable only between children, so two
        // tabs get one divider, inset by 10 pixels at top and bottom.
        val tabStrip = tabLayout.getChildAt(0) as LinearLayout
        tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val dividerDrawable = GradientDrawable()
        dividerDrawable.setColor(ContextCompat.getColor(con, R.color.gray))
        dividerDrawable.setSize(1, 1)
        tabStrip.dividerPadding = 10
        tabStrip.dividerDrawable = dividerDrawable

    }

    private fun setupViewPager(viewPager: ViewPager) {
        // childFragmentManager is used because the pages live inside this fragment; the titles
        // passed here are not what the tabs show, since setupTabs gives each tab a custom view.
        val adapter = TabPagerAdapter(childFragmentManager)
        adapter.addFragment(RecipeListFragment(), "ONE_FAVOR")
        adapter.addFragment(RecipesFragment(), "TWO_FAVOR")
        viewPager.adapter = adapter
    }

    /**
     * Keeps pages and titles in two parallel lists that addFragment grows together, so index i in
     * one matches index i in the other, and getCount, getItem and getPageTitle all read by that
     * shared index.
     */
    internal inner class TabPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int { //Этот метод используется для получения кол-ва страниц(фрагментов)
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        override fun getItem(i: Int): Fragment { //используется для того, чтобы можно было отпределить какой именно фрагмент нам нужно вернуть.
            return mFragmentList[i]
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

    }
}
