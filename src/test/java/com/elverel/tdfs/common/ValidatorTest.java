/*
 * Checks that Validator throws IllegalArgumentException for null folder info, a null or empty
 * transfer list, a null or empty file type and an empty folder id.
 */
package com.elverel.tdfs.common;

import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class ValidatorTest {
    /**
     * Fails when the validation returns normally; an exception of any other type propagates and
     * also fails the test.
     */
    private static void rejected(Runnable validation) {
        try {
            validation.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            // rejected
        }
    }

    @Test
    public void rejectsMissingFolderInfoTransferListsFileTypesAndFolderIds() {
        rejected(() -> Validator.validateFolderInfo(null));
        rejected(() -> Validator.validateFolderTransferList(null));
        rejected(() -> Validator.validateFolderTransferList(new ArrayList<>()));
        rejected(() -> Validator.validateFileType(""));
        rejected(() -> Validator.validateFileType(null));
        rejected(() -> Validator.validateFolderId(""));
    }
}
