package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selects the item `step` positions away from `current`, wrapping around the list in both directions.
private fun tvHomeCarouselStep(onSelect:(String)->Unit,items:List<Media>,current:Int,step:Int){val next=((current+step)%items.size+items.size)%items.size;onSelect(items[next].id)}

/**
 * The 26dp underline bar is always laid out and only turns transparent when not active, so the
 * item keeps the same height and selecting it never shifts the row. Compact mode narrows the
 * horizontal padding from 11dp to 7dp and the text from 17sp to 14sp, and the title stays on one
 * line.
 */
@Composable fun TvHomeNav(title:String,compact:Boolean,active:Boolean=false,icon:Symbol?=null,modifier:Modifier=Modifier,action:()->Unit){Column(tvHomeTarget(modifier,active=active,onClick=action).padding(horizontal=if(compact)7.dp else 11.dp,vertical=6.dp),verticalArrangement=Arrangement.spacedBy(4.dp),horizontalAlignment=Alignment.CenterHorizontally){Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(6.dp)){if(icon!=null)IconShape(icon,Color.White,Modifier.size(17.dp));Text(title,fontSize=if(compact)14.sp else 17.sp,fontWeight=FontWeight.SemiBold,maxLines=1)};Spacer(Modifier.width(26.dp).height(2.dp).background(if(active)accent else Color.Transparent,CircleShape))}}
