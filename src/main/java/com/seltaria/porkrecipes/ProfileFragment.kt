package com.seltaria.porkrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.recipes.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.joooonho.SelectableRoundedImageView

/**
 * The profile tab for a signed-in user: name and photo, links to the account screen and to
 * sending a recipe, and the drawer menu. Every click handler casts the host to HomeActivity.
 */
class ProfileFragment : Fragment() {
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)

        val user = FirebaseAuth.getInstance().currentUser
        // With no user, or no display name, the text is left empty.
        rootView.findViewById<TextView>(R.id.textName).text = user?.displayName

        // With a null photo URL Glide shows the placeholder. circleCrop rounds whatever is shown.
        Glide.with(this)
            .load(user?.photoUrl)
            .apply(RequestOptions().placeholder(R.drawable.a).circleCrop())
            .into(rootView.findViewById<SelectableRoundedImageView>(R.id.imageProfile))

        // Each of these casts throws if the fragment is hosted by another activity.
        rootView.findViewById<CardView>(R.id.buttonAccount).setOnClickListener {
            (activity as HomeActivity).openAccount()
        }
        rootView.findViewById<CardView>(R.id.buttonSendRecipe).setOnClickListener {
            (activity as HomeActivity).openSendRecipe()
        }
        rootView.findViewById<ImageView>(R.id.imageMenu).setOnClickListener {
            (activity as HomeActivity).showDrawer()
        }

        return rootView
    }

    /** Signed out meanwhile (account screen): selecting the tab anew runs HomeActivity's own code for it. */
    override fun onResume() {
        super.onResume()
        if (FirebaseAuth.getInstance().currentUser == null)
            // Clearing the selection first makes selecting tab 4 (the fifth) a new selection
            // rather than a reselect, so HomeActivity's selection handler runs. The !! throws if
            // there are fewer than five tabs.
            requireActivity().findViewById<TabLayout>(R.id.tabs).run { selectTab(null); getTabAt(4)!!.select() }
    }
}
