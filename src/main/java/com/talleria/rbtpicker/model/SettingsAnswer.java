/*
 * Answer holding the user's tone settings. toString gives code:message when an error is set, and
 * one line per setting as id==start==end otherwise.
 */
package com.talleria.rbtpicker.model;

import java.util.List;

public class SettingsAnswer
{
    public List<SettingCapsule> result;
    public ApiError error;

    @Override
    public String toString()
    {
        String returnString  ="";
        if(error != null)
        {
            returnString += error.code+":"+error.message;
        }
        else
        {
            StringBuilder sb = new StringBuilder();

            // Needs a non-null result list whenever error is null.
            for(int i = 0; i < this.result.size(); i++)
            {
                sb.append(this.result.get(i).settingID +"=="+this.result.get(i).startTime+"=="+this.result.get(i).endTime);
                sb.append("\n");
            }
            returnString = sb.toString();
        }

        return  returnString;
    }
}
