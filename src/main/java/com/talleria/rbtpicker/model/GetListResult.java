/*
 * Tone list answer. toString gives only the error code when an error is set; otherwise it gives
 * each tone as name:id followed by ||, so two tones print as "A:1||B:2||".
 */
package com.talleria.rbtpicker.model;

public class GetListResult
{
    public RbtListCapsule result;
    public ApiError error;

    @Override
    public String toString() {

        String returnString  ="";
        if(error != null)
        {
            returnString += error.code;
        }
        else
        {
            StringBuilder sb = new StringBuilder();

            // Needs result and its tone list to be present whenever error is null.
            for(int i = 0; i < this.result.rbts.size(); i++)
            {
                sb.append(this.result.rbts.get(i).toneName +":"+this.result.rbts.get(i).toneId + "||");

            }
            returnString = sb.toString();
        }

        return  returnString;
    }
}
