/*
 * Builds the category screen, on which each card and course row starts a search in the host
 * activity by passing it a fixed string code. onCreateView inflates the layout and attaches a
 * click listener to each of five cards. It hides four of those cards depending on the first entry
 * of the recipe list that HomeActivity holds. It then fills a vertical list with course rows.
 * Every listener casts the fragment's activity to HomeActivity when it is clicked, so the fragment
 * must be hosted by HomeActivity.
 */
package com.seltaria.porkrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.recipes.R
import app.recipes.Recipe

class RecipeCategoryFragment : Fragment() {
    /**
     * Assigned only in onCreateView, so reading it before the view is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With a null parent, the layout_* attributes on the layout's root element are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_category, null)
        val allRecipesCard: CardView = rootView.findViewById(R.id.search_option_1)
        // This card passes an empty string, unlike the other cards. The cast inside the listener
        // throws if the fragment is detached or its host is not HomeActivity.
        allRecipesCard.setOnClickListener {
            (activity as HomeActivity).openSearch("")
        }
        val breakfastCard: CardView = rootView.findViewById(R.id.search_option_2)
        breakfastCard.setOnClickListener {
            (activity as HomeActivity).openSearch("100")
        }
        val lunchCard: CardView = rootView.findViewById(R.id.search_option_3)
        lunchCard.setOnClickListener {
            (activity as HomeActivity).openSearch("102")
        }
        val dinnerCard: CardView = rootView.findViewById(R.id.search_option_4)
        dinnerCard.setOnClickListener {
            (activity as HomeActivity).openSearch("103")
        }

        val supperCard: CardView = rootView.findViewById(R.id.search_option_5)
        supperCard.setOnClickListener {
            (activity as HomeActivity).openSearch("101")
        }

        // Refers to HomeActivity's shared list at the moment the view is built, so the hiding
        // check below runs once per view creation.
        val meals: ArrayList<Recipe> = HomeActivity.recipes
        // Indexing meals[0] requires recipes to hold at least one recipe, or this throws; a
        // meal string shorter than three characters hides the four filtered options and leaves
        // only search_option_1.
        if (meals[0].meal.toString().length < 3) {
            breakfastCard.visibility = View.GONE
            lunchCard.visibility = View.GONE
            dinnerCard.visibility = View.GONE
            supperCard.visibility = View.GONE
        }

        val mainCoursesLayout: LinearLayout = rootView.findViewById(R.id.main_courses)

        for (i in 0..4) {
            // A fresh row is inflated on each pass and appended in loop order, so rows appear top
            // to bottom by index.
            val mainView = View.inflate(requireContext(), R.layout.item_recipe_search, null)
            val mainCourseTextView: TextView = mainView.findViewById(R.id.view)
            when (i) {
                0 -> {
                    mainCourseTextView.text = getString(R.string.option_pork)
                    mainCourseTextView.setOnClickListener {
                        (activity as HomeActivity).openSearch("0")
                    }
                }
                1 -> {
                    mainCourseTextView.text = getString(R.string.option_fish)
                    mainCourseTextView.setOnClickListener {
                        (activity as HomeActivity).openSearch("1")
                    }
                }
                2 -> {
                    mainCourseTextView.text = getString(R.string.option_chicken)
                    mainCourseTextView.setOnClickListener {
                        (activity as HomeActivity).openSearch("2")
                    }
                }
                3 -> {
                    mainCourseTextView.text = getString(R.string.option_veggie)
                    mainCourseTextView.setOnClickListener {
                        (activity as HomeActivity).openSearch("3")
                    }
                }
                4 -> {
                    mainCourseTextView.text = getString(R.string.option_pasta)
                    mainCourseTextView.setOnClickListener {
                        (activity as HomeActivity).openSearch("4")
                    }
                }
            }
            // Even indices get the light background, so pork (0) and chicken (2) are shaded while
            // fish (1) and veggie (3) keep the default.
            if (i % 2 == 0) {
                mainView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackgroundLight))

            }
            mainCoursesLayout.addView(mainView)
            // Only the first four categories are shown
            if (i == 3) break
        }

        return rootView
    }
}
