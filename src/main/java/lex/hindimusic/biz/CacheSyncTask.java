package lex.hindimusic.biz;

// The role of the cache service as the screens hold it: the one that keeps the offline cache in step.
public interface CacheSyncTask
{
}
