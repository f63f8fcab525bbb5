/*
 * Points at one number of a contact by its position in the contact's number list. It starts at the
 * first number unless a position is given.
 */
package com.talleria.rbtpicker.model;

public class SelectedContact
{
        private Contact contact;
        private int msisdnPosition;


        public SelectedContact(Contact contact)
        {
            this.contact = contact;
            this.msisdnPosition = 0;
        }

        public SelectedContact(Contact contact, int position)
        {
            this.contact = contact;
            this.msisdnPosition = position;

        }

        public Contact getContact() {
            return contact;
        }

        public void setContact(Contact contact) {
            this.contact = contact;
        }

        public int getMsisdnPosition() {
            return msisdnPosition;
        }

        public void setMsisdnPosition(int position) {
            this.msisdnPosition = position;
        }

        /**
         * Returns null when the position is past the end of the contact's numbers, for example
         * position 1 on a contact with one number.
         */
        public String getMsisdn()
        {
            return contact.getMsisdnByPosition(msisdnPosition);
        }
}
