package com.norbevia.metadataService.command.modelDiff;

/**
 * Raised when two models cannot be compared. Unchecked: ModelDiff and FmModel throw it without
 * declaring it, and ModelDiff.main and ModelDiffCommand catch it as an Exception.
 */
public class DiffException extends RuntimeException
{
    public DiffException(String message)
    {
        super(message);
    }
}
